/*
 * Stands in for the cloud calling SDK (native in the original): profiles, one per user, saved as
 * files under the directory given to Mtc_CliInit (see MtcStore).
 */
package com.cyvabex.cloud.lemon;

public class MtcProf {

    public static int Mtc_ProfSaveProvision() {
        return MtcStore.save();
    }

    /** Drops the open profile's settings; its account values stay. */
    public static int Mtc_ProfResetProvision() {
        return MtcStore.resetProvision();
    }

    public static String Mtc_ProfGetCurUser() {
        return MtcStore.user();
    }

    public static boolean Mtc_ProfExistUser(String user) {
        return MtcStore.exists(user);
    }
}
