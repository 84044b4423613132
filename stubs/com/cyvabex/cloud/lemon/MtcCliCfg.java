/*
 * Stands in for the cloud calling SDK (native in the original): client configuration. The log
 * directory receives the SDK's log file; the app version is kept in the profile.
 */
package com.cyvabex.cloud.lemon;

import android.content.Context;

public class MtcCliCfg {

    public static int Mtc_CliCfgSetLogDir(String dir) {
        MtcStore.logDir = dir;
        return Mtc.ZOK;
    }

    public static int Mtc_CliCfgSetContext(Context context) {
        return Mtc.ZOK;
    }

    public static int Mtc_CliCfgSetAppVer(String version) {
        return MtcStore.set("CliCfg.AppVer", version);
    }
}
