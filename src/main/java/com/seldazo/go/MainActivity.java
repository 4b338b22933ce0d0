/*
 * Entry activity. It sets up Paper storage, resets the daily video count in Pref when the stored
 * timestamp falls on an earlier calendar day, and on a first creation places HomeFragment in the
 * content view.
 */
package com.seldazo.go;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldazo.go.Common.Pref;
import com.seldazo.go.ui.home.HomeFragment;

import java.text.DateFormat;
import java.util.Date;

import io.paperdb.Paper;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Paper.init(this);

        // The video watch limit is daily: it starts again on the first start of a new day.
        Pref pref = new Pref(this);
        String timestamp = pref.getStringValue("VIDEOS_TIMESTAMP");
        DateFormat day = DateFormat.getDateInstance();
        // The check compares formatted local dates, not elapsed hours, so a stamp from late
        // yesterday resets the count even a few minutes later. A stamp that isn't a number makes
        // parseLong throw.
        if (timestamp != null && !day.format(new Date(Long.parseLong(timestamp))).equals(day.format(new Date())))
            pref.saveValue("VIDEOS_LIMIT", 0);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment()).commit();
    }
}
