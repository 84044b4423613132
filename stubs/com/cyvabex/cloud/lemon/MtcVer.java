/*
 * Stands in for the cloud calling SDK (native in the original): the versions of its parts, all the
 * stand-in's own version here.
 */
package com.cyvabex.cloud.lemon;

public class MtcVer {

    static final String VERSION = "1.0-stand-in";

    public static String Mtc_GetAvatarVersion() {
        return VERSION;
    }

    public static String Mtc_GetGiraffeVersion() {
        return VERSION;
    }

    public static String Mtc_GetLemonVersion() {
        return VERSION;
    }
}
