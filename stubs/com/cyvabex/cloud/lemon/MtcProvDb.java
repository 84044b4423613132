/*
 * Stands in for the cloud calling SDK (native in the original): the provisioning database, shared
 * by all profiles and saved in provision.json (see MtcStore).
 */
package com.cyvabex.cloud.lemon;

public class MtcProvDb {

    public static int Mtc_ProvDbSetTempDir(String dir) {
        return MtcStore.setProv("TempDir", dir);
    }

    /** ZOK with the value in out, or ZFAILED when the parameter is not set. */
    public static int Mtc_ProvDbGetExtnParm(String name, MtcString out) {
        Object value = MtcStore.getProv("Extn." + name);
        if (value == null) {
            return Mtc.ZFAILED;
        }
        out.value = value.toString();
        return Mtc.ZOK;
    }

    public static int Mtc_ProvDbRmvExtnParm(String name) {
        return MtcStore.setProv("Extn." + name, null);
    }

    public static boolean Mtc_ProvDbGetArcTcpMode() {
        return Boolean.TRUE.equals(MtcStore.getProv("ArcTcpMode"));
    }

    public static int Mtc_ProvDbSetArcTcpMode(boolean enable) {
        return MtcStore.setProv("ArcTcpMode", enable);
    }
}
