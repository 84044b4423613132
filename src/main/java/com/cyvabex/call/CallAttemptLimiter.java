/*
 * Throttles call attempts with ten timestamp slots kept in the default shared preferences.
 * recordAttempt overwrites the slot holding the smallest timestamp. isLimitReached reports the
 * limit only when every slot is newer than five minutes ago. Unwritten slots read as 0, so the
 * limit cannot be reached before ten attempts are recorded. showTooManyAttemptsDialog shows the
 * message with a single OK button that just dismisses it.
 */
package com.cyvabex.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvabex.resources.R;

import java.util.concurrent.TimeUnit;

public class CallAttemptLimiter {
    private static final long attemptWindowMillis = TimeUnit.MINUTES.toMillis(5L);

    // True only when all ten stored call attempts lie within the last five minutes.
    public static boolean isLimitReached (Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( context );
        final long windowStart = System.currentTimeMillis() - attemptWindowMillis;
        for ( int i = 0; i < 10L; ++ i ) {
            // A slot exactly at windowStart counts as outside the window, so a single old or
            // unwritten slot ends the check early.
            if ( windowStart >= prefs.getLong( "callAttempt" + i, 0L ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records a call attempt in the oldest of the ten slots isLimitReached reads.
     */
    public static void recordAttempt ( Context context ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( context );
        int oldest = 0;
        for ( int i = 1; i < 10; ++ i ) {
            // Strict less-than keeps the lower index on ties, so unwritten slots (all 0) are
            // filled in order 0, 1, 2 and so on.
            if ( prefs.getLong( "callAttempt" + i, 0L ) < prefs.getLong( "callAttempt" + oldest, 0L ) ) {
                oldest = i;
            }
        }
        prefs.edit().putLong( "callAttempt" + oldest, System.currentTimeMillis() ).apply();
    }

    public static void showTooManyAttemptsDialog ( Activity activity ) {
        new AlertDialog.Builder( activity )
                .setMessage( R.string.You_are_trying_too_often )
                .setPositiveButton( android.R.string.ok, null )
                .create().show();
    }

}
