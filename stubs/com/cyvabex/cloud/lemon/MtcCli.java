/*
 * Stands in for the cloud calling SDK (native in the original): the client. Init points the local
 * databases at a directory, Open picks a user's profile, Start and Stop run the client, and Login
 * and Logout go to the in-process server (MtcServer), answering through the method named in
 * Mtc_CliSetJavaNotify.
 */
package com.cyvabex.cloud.lemon;

public class MtcCli {

    private static boolean started;
    private static String appliedDevId;

    public static int Mtc_CliInit(String profileDir, String sysDir) {
        started = false;
        appliedDevId = null;
        return MtcStore.init(profileDir);
    }

    public static void Mtc_CliSetJavaNotify(String className, String method) {
        MtcStore.setNotify(className, method);
    }

    public static int Mtc_CliOpen(String user) {
        return MtcStore.open(user);
    }

    public static int Mtc_CliStart() {
        if (MtcStore.user() == null) {
            return MtcStore.fail("Mtc.NoEnv");
        }
        started = true;
        return Mtc.ZOK;
    }

    /** Stopping drops the server session without a notification; the next start logs in again. */
    public static int Mtc_CliStop() {
        started = false;
        MtcServer.logout();
        return Mtc.ZOK;
    }

    /** Logs in the profile's account with its saved password. */
    public static int Mtc_CliLogin(int mode, String address) {
        if (!started) {
            return MtcStore.fail("Mtc.NoEnv");
        }
        int code = MtcServer.login(MtcUeDb.Mtc_UeDbGetId(), MtcUeDb.Mtc_UeDbGetPassword());
        if (code == 0) {
            MtcStore.notify("MtcCliServerLoginOkNotification", 0, MtcStore.json());
        } else {
            MtcStore.notify("MtcCliServerLoginDidFailNotification", 0,
                    MtcStore.json("MtcCliStatusCodeKey", code));
        }
        return Mtc.ZOK;
    }

    public static int Mtc_CliLogout() {
        if (!MtcServer.loggedIn()) {
            return MtcStore.fail("Mtc.NoEnv");
        }
        MtcServer.logout();
        MtcStore.notify("MtcCliServerDidLogoutNotification", 0, MtcStore.json());
        return Mtc.ZOK;
    }

    public static int Mtc_CliRefresh() {
        return started ? Mtc.ZOK : MtcStore.fail("Mtc.NoEnv");
    }

    public static int Mtc_CliNetworkChanged(int network) {
        return Mtc.ZOK;
    }

    public static int Mtc_CliWakeup(boolean enable) {
        return Mtc.ZOK;
    }

    public static int Mtc_CliApplyDevId(String devId) {
        appliedDevId = devId;
        return Mtc.ZOK;
    }

    public static int Mtc_CliApplySessId(String sessId) {
        return Mtc.ZOK;
    }

    /** The id applied by Mtc_CliApplyDevId, else the install's own. */
    public static String Mtc_CliGetDevId() {
        return appliedDevId != null ? appliedDevId : MtcStore.deviceId();
    }

    /** The install's device id, made once and kept. */
    public static String Mtc_CliGetDevIdX() {
        return MtcStore.deviceId();
    }

    public static int Mtc_CliSetDevInfo(String name, String value) {
        return MtcStore.set(name, value);
    }
}
