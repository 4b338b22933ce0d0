package com.seldazo.go.Common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user, the video count and the timestamp all live in the one private preferences file named
 * "Pref".
 */
public class Pref {

    private final SharedPreferences preferences;

    public Pref(Context context) {
        preferences = context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        // A missing key reads as 0, and a key stored as a String makes getInt throw
        // ClassCastException.
        return preferences.getInt(key, 0);
    }

    public String getStringValue(String key) {
        return preferences.getString(key, null);
    }

    public void saveValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void saveValue(String key, String value) {
        // apply() updates memory at once and writes to disk later, so a read straight after the
        // save already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
