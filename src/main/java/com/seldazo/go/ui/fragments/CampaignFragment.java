/*
 * Fragment that only inflates its layout; attachToRoot is false because the fragment manager adds
 * the returned view to the container itself.
 */
package com.seldazo.go.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.seldazo.go.R;

public class CampaignFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_campaign, container, false);
    }
}
