/*
 * Stands in for the cloud calling SDK (native in the original): diagnostic archives. The archive
 * (name, device id, memo and the paths it would pack) is written to the log, and the commit is
 * answered with the cookie given.
 */
package com.cyvabex.cloud.lemon;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MtcAcv {

    public static int Mtc_AcvCommitJ(int cookie, String info) {
        try {
            new JSONObject(info == null ? "" : info);
        } catch (JSONException e) {
            return MtcStore.fail("Mtc.InvParm");
        }
        Log.i("MtcAcv", "archive " + info);
        MtcStore.notify("MtcAcvCommitOkNotification", cookie, MtcStore.json());
        return Mtc.ZOK;
    }
}
