/*
 * Adds 8 density-independent pixels of horizontal padding to each preference list view, converted
 * to pixels and truncated; at density 2.0 that is 16 px on each side.
 */
package com.cyvabex.appbase;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.cyvabex.appstate.AppUtils;

public abstract class PaddedPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int padding = (int) (8 * AppUtils.getScreenDensity(getActivity()));
        view.setPadding(padding, 0, padding, 0);
    }

}
