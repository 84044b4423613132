/*
 * Returns the "version_advanced_test_mode" flag from default shared preferences, read through the
 * application instance, or false when it is unset.
 */
package com.cyvabex.settings;

import android.support.v7.preference.PreferenceManager;

import com.cyvabex.app.JApplication;

public class TestModeSettings {

    public static boolean isTestMode() {
        return PreferenceManager.getDefaultSharedPreferences(JApplication.instance).getBoolean("version_advanced_test_mode", false);
    }
}
