/*
 * Returns the language setting stored under "key_language" in default shared preferences, read
 * through the application instance, or "auto" when none is stored.
 */
package com.cyvabex.settings;

import android.support.v7.preference.PreferenceManager;

import com.cyvabex.app.JApplication;

public class LanguageSettings {

    public static String getLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(JApplication.instance).getString("key_language", "auto");
    }
}
