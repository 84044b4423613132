/*
 * Keeps a daily tally of earned free credits and a few integer status flags in the default shared
 * preferences, and caps new credits against a daily maximum read from RemoteConfig. The tally is
 * stored together with the time it was written, so on a later day it reads as zero until
 * setTodayCredits writes again. Callers read the tally, pass it to getAllowedCredits, and then
 * store the new sum.
 */
package global.juscall.android.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class CreditsStore {

    /**
     * 0 when the tally was not written today, so yesterday's credits do not count against today.
     */
    public static float getTodayCredits(Context context) {
        if (!DateUtils.isToday(PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("key_today_credits_time", 0))) {
            return 0;
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat("key_today_credits", 0);
    }

    public static int getTodayCreditUnits(Context context) {
        // Scales credits by 10000 and rounds to the nearest unit, so 0.5 credits becomes 5000
        // units.
        return Math.round(getTodayCredits(context) * 10000.0F);
    }

    public static void setTodayCredits(Context context, float credits) {
        // Writing the current time along with the value is what marks the tally as today's for
        // getTodayCredits.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("key_today_credits", credits)
                .putLong("key_today_credits_time", System.currentTimeMillis()).apply();
    }

    public static boolean isCreditLimitReached(float todayCredits) {
        // Hitting the maximum exactly counts as reached.
        return todayCredits >= getMaxCredits();
    }

    public static float getAllowedCredits(float todayCredits, float creditsToAdd) {
        if (isCreditLimitReached(todayCredits)) {
            return 0;
        }

        // Example: with a maximum of 0.5, a tally of 0.3 and a request of 0.4, the result is
        // min(0.2, 0.4) = 0.2.
        float leftCredits = getMaxCredits() - todayCredits;
        return Math.min(leftCredits, creditsToAdd);
    }

    private static float getMaxCredits() {
        float maxCredits;
        // Any exception from the remote lookup, such as a value Float.valueOf cannot parse, falls
        // back to 0.5.
        try {
            maxCredits = RemoteConfig.getInstance().getMaxDailyCredits();
        } catch (Exception e) {
            maxCredits = 0.5F;
        }
        return maxCredits;
    }

    public static int getRateFiveStarsStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("rate_five_stars_status", 0);
    }

    public static void setRateFiveStarsStatus(Context context, int status) {
        // The stored status only rises: a lower or equal value is ignored, and the default before
        // any write is 0.
        if (status > getRateFiveStarsStatus(context)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("rate_five_stars_status", status).apply();
        }
    }

    public static int getWatchVideoStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("watch_video_status", 0);
    }

    public static void setWatchVideoStatus(Context context, int status) {
        // Unlike the rate status, this overwrites the stored value even with a lower one.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("watch_video_status", status).apply();
    }

    public static int getAppWallStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("app_wall_status", 0);
    }

    public static void setAppWallStatus(Context context, int status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("app_wall_status", status).apply();
    }

    public static class RateFiveStarsSubmittedEvent {}

}
