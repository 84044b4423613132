/*
 * Reports whether the resident notification option is on by reading the
 * "settings_resident_notification" boolean from default shared preferences; a missing value counts
 * as off.
 */
package com.cyvabex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ResidentNotificationSettings {

    public static boolean isResidentNotificationEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("settings_resident_notification", false);
    }
}
