/*
 * Stands in for the cloud calling SDK (native in the original): media settings and versions.
 */
package com.cyvabex.cloud.lemon;

public class MtcMedia {

    static boolean micMute;

    /** Mutes the microphone for every call; MtcCall mutes one call. */
    public static int Mtc_MediaSetMicMute(boolean mute) {
        micMute = mute;
        return Mtc.ZOK;
    }

    public static String Mtc_GetMelonVersion() {
        return MtcVer.VERSION;
    }

    public static String Mtc_GetMmeVersion() {
        return MtcVer.VERSION;
    }
}
