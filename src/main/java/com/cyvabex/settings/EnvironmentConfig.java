/*
 * Resolves the connection settings for the selected environment from default shared preferences
 * and falls back to built-in resource strings. The environment type is stored as a display name
 * and turned into an index by matching it against the environments string array. That index then
 * prefixes the per-setting keys used by getStoredString and putStoredString. The public getters
 * return a non-empty stored value, otherwise the default for indexes 0 to 2, and "" for any other
 * index.
 */
package com.cyvabex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.resources.R;

import java.util.Locale;

public class EnvironmentConfig {

    /**
     * Stores an entry of the environments array as a name, not as an index.
     */
    static final String KEY_ENVIRONMENT_TYPE = "environment_type";

    /**
     * Base names that are combined with the environment index to form the storage keys.
     */
    static final String KEY_APP_KEY = "environment_app_key";
    static final String KEY_ROUTER = "environment_router";
    static final String KEY_ACCESS_ENTRY = "environment_access_entry";

    public static String getAppKey(Context context) {
        final int envType = getEnvironmentType(context);
        String appKey = getStoredString(context, envType, KEY_APP_KEY);
        // A missing value and an empty value both count as unset and trigger the default.
        if (TextUtils.isEmpty(appKey)) {
            appKey = getDefaultAppKey(context, envType);
        }
        return appKey;
    }

    // Index of the selected environment name, 0 when none matches
    public static int getEnvironmentType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String[] names = getEnvironmentNames(context);
        String value = preferences.getString(KEY_ENVIRONMENT_TYPE, "");
        // Returns the first match, so duplicate names in the array resolve to the lower index.
        for (int idx = 0; idx < names.length; idx++) {
            if (TextUtils.equals(value, names[idx])) {
                return idx;
            }
        }

        // An absent or unrecognised stored name falls back to index 0.
        return 0;
    }

    // Values are stored per environment under "<type>;<key>"
    public static String getStoredString(Context context, int type, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // For example, type 2 with KEY_ROUTER reads "2;environment_router", and a missing key
        // yields "".
        return sharedPreferences.getString(type + ";" + key, "");
    }

    public static void putStoredString(Context context, int type, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk asynchronously but updates the in-memory values at once, so an
        // immediate getStoredString sees the new value.
        sharedPreferences.edit().putString(type + ";" + key, value).apply();
    }

    public static String[] getEnvironmentNames(Context context) {
        return context.getResources().getStringArray(R.array.environments);
    }

    public static String getRouter(Context context) {
        final int envType = getEnvironmentType(context);
        String router = getStoredString(context, envType, KEY_ROUTER);
        if (TextUtils.isEmpty(router)) {
            router = getDefaultRouter(context, envType);
        }
        return router;
    }

    public static String getAccessEntry(Context context) {
        final int envType = getEnvironmentType(context);
        String accessEntry = getStoredString(context, envType, KEY_ACCESS_ENTRY);
        if (TextUtils.isEmpty(accessEntry)) {
            accessEntry = getDefaultAccessEntry(context, envType);
        }
        return accessEntry;
    }

    public static String getDefaultAppKey(Context context, int envType) {
        // Indexes 0, 1 and 2 select the production, development and lab resource strings; any
        // other index gives "".
        switch (envType) {
            case 0:
                return context.getString(R.string.production_app_key);
            case 1:
                return context.getString(R.string.development_app_key);
            case 2:
                return context.getString(R.string.lab_app_key);
        }
        return "";
    }

    public static String getDefaultRouter(Context context, int envType) {
        switch (envType) {
            case 0:
                // Because && binds tighter than ||, router_86 is chosen when the country code is
                // "86", or when the code is empty and the default locale's language equals
                // Locale.CHINA's. For example, an empty code with a zh locale gives router_86,
                // while code "1" with a zh locale gives router_1.
                boolean china = TextUtils.equals(MtcProfDb.Mtc_ProfDbGetCountryCode(), "86") ||
                        TextUtils.isEmpty(MtcProfDb.Mtc_ProfDbGetCountryCode()) &&
                                TextUtils.equals(Locale.getDefault().getLanguage(), Locale.CHINA.getLanguage());
                String routerDomain = context.getString(china ? R.string.router_86 : R.string.router_1);
                // The chosen domain is substituted into the production router format string.
                return context.getString(R.string.production_router_format, routerDomain);
            case 1:
                return context.getString(R.string.development_router);
            case 2:
                return context.getString(R.string.lab_router);
        }
        return "";
    }

    public static String getDefaultAccessEntry(Context context, int envType) {
        switch (envType) {
            case 0:
                // Only the country code decides here; unlike the router choice, the locale is not
                // consulted.
                if (TextUtils.equals("86", MtcProfDb.Mtc_ProfDbGetCountryCode())) {
                    return context.getString(R.string.production_access_entry_china);
                } else {
                    return context.getString(R.string.production_access_entry);
                }
            case 1:
                return context.getString(R.string.development_access_entry);
            case 2:
                return context.getString(R.string.lab_access_entry);
        }
        return "";
    }
}
