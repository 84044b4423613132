/*
 * Decides whether the current user should be asked for feedback, and records once that feedback
 * has been handled. needsFeedback is true only for user type "2", and only until reportFakeUser
 * sets the "key_has_feedback" flag. reportFakeUser also queues a log memo and posts a caught
 * exception carrying the phone from MtcUeDb.
 */
package global.juscall.android.util;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cyvabex.app.JApplication;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.LogUploader;
import com.tencent.bugly.crashreport.CrashReport;

import global.juscall.android.purchase.CreditManager;

public class FeedbackHelper {

    public static boolean needsFeedback() {
        return TextUtils.equals(
                "2", CreditManager.getUserType())
                && !PreferenceManager.getDefaultSharedPreferences(
                JApplication.instance).getBoolean("key_has_feedback", false);
    }

    public static void reportFakeUser() {
        LogUploader.queueMemo(0, "fake_user");
        CrashReport.postCatchedException(new Exception("fake_user: " + MtcUeDb.Mtc_UeDbGetPhone()));
        // Setting the flag last makes needsFeedback return false from then on.
        PreferenceManager.getDefaultSharedPreferences(JApplication.instance).edit()
                .putBoolean("key_has_feedback", true).apply();
    }

}
