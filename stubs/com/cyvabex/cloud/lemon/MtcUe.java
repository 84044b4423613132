/*
 * Stands in for the cloud calling SDK (native in the original): account requests to the server
 * (MtcServer). Each returns ZOK once sent; the answer follows as a notification with the cookie
 * given (0 = broadcast). Reasons: 1 account exists / missing, 2 wrong code, 3 code expired,
 * 8 property not set, 57603 wrong password, -1 not logged in.
 */
package com.cyvabex.cloud.lemon;

import android.util.Log;

public class MtcUe {

    public static int Mtc_UeQueryAccount(int cookie, int idType, String id) {
        if (id == null || id.isEmpty()) {
            return MtcStore.fail("Mtc.InvParm");
        }
        MtcStore.notify("MtcUeQueryAccountOkNotification", cookie,
                MtcStore.json("MtcUeReasonKey", MtcServer.exists(id) ? 0 : 1));
        return Mtc.ZOK;
    }

    /**
     * Sends a code by SMS, or by a voice call for method "call". No phone receives it here, so the
     * text, made from the format with the code in place of %s, goes to the log.
     */
    public static int Mtc_UeRequestAuthCode(int cookie, int type, int idType, String id,
            int validSeconds, int count, String method, String format) {
        if (id == null || id.isEmpty() || format == null) {
            return MtcStore.fail("Mtc.InvParm");
        }
        String code = MtcServer.issueCode(id, validSeconds);
        Log.i("MtcServer", ("call".equals(method) ? "voice call to " : "SMS to ") + id + ": "
                + String.format(format, code));
        MtcStore.notify("MtcUeRequestAuthCodeOkNotification", cookie, MtcStore.json());
        return Mtc.ZOK;
    }

    /** A code handed to the client itself, for a number verified some other way (type 0 login, 2 sign-up). */
    public static int Mtc_UeRequestClientAuthCode(int type, int cookie, int idType, String id,
            int validSeconds) {
        if (id == null || id.isEmpty()) {
            return MtcStore.fail("Mtc.InvParm");
        }
        MtcStore.notify("MtcUeRequestClientAuthCodeOkNotification", cookie,
                MtcStore.json("MtcUeAuthCodeKey", MtcServer.issueCode(id, validSeconds)));
        return Mtc.ZOK;
    }

    public static int Mtc_UeCreateWithAuthCode(int cookie, String code, int idType, String id,
            String password) {
        int reason = MtcServer.checkCode(id, code);
        if (reason == 0) {
            reason = MtcServer.create(id, password);
        }
        answer("MtcUeCreate", cookie, reason);
        return Mtc.ZOK;
    }

    /** On success the account's password is written into the profile, ready for login. */
    public static int Mtc_UeFetchPassword(int cookie, String code, int idType, String id) {
        int reason = MtcServer.exists(id) ? MtcServer.checkCode(id, code) : 1;
        if (reason == 0) {
            MtcUeDb.Mtc_UeDbSetPassword(MtcServer.password(id));
        }
        answer("MtcUeFetchPassword", cookie, reason);
        return Mtc.ZOK;
    }

    public static int Mtc_UeChangePassword(int cookie, String oldPassword, String newPassword) {
        answer("MtcUeChangePassword", cookie, MtcServer.changePassword(oldPassword, newPassword));
        return Mtc.ZOK;
    }

    /** Binds the number to the logged-in account. */
    public static int Mtc_UeBindRelationship(int cookie, String code, int idType, String id) {
        int reason = MtcServer.checkCode(id, code);
        if (reason == 0) {
            reason = MtcServer.bind(id);
        }
        answer("MtcUeBindRelationship", cookie, reason);
        return Mtc.ZOK;
    }

    public static int Mtc_UeSetProperty(int cookie, String name, String value) {
        answer("MtcUeSetProperty", cookie, MtcServer.setProperty(name, value));
        return Mtc.ZOK;
    }

    public static int Mtc_UeGetProperty(int cookie, String name) {
        String value = MtcServer.getProperty(name);
        if (value != null) {
            MtcStore.notify("MtcUeGetPropertyOkNotification", cookie,
                    MtcStore.json("MtcUePropertyNameKey", name, "MtcUePropertyValueKey", value));
        } else {
            answer("MtcUeGetProperty", cookie, MtcServer.loggedIn() ? 8 : -1);
        }
        return Mtc.ZOK;
    }

    /** The uid of the account logged in, or "". */
    public static String Mtc_UeGetUid() {
        return MtcServer.uid();
    }

    private static void answer(String request, int cookie, int reason) {
        if (reason == 0) {
            MtcStore.notify(request + "OkNotification", cookie, MtcStore.json());
        } else {
            MtcStore.notify(request + "DidFailNotification", cookie,
                    MtcStore.json("MtcUeReasonKey", reason));
        }
    }
}
