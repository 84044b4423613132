/*
 * Records named flags as true in the "statistics" preferences; no code here ever clears a flag.
 */
package com.cyvabex.model;

import android.content.Context;
import android.content.SharedPreferences;

public class StatisticsFlags {

    public static void markFlag(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("statistics", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key, true).apply();
    }

    /**
     * Writes only when the flag reads false or is missing; the end state is the same as markFlag,
     * but no edit is made otherwise.
     */
    public static void markFlagIfUnset(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("statistics", Context.MODE_PRIVATE);
        boolean flag = preferences.getBoolean(key, false);
        if (!flag) {
            preferences.edit().putBoolean(key, true).apply();
        }
    }
}
