/*
 * Stands in for the cloud calling SDK (native in the original): the profile database, kept per
 * profile (see MtcStore).
 */
package com.cyvabex.cloud.lemon;

public class MtcProfDb {

    /** Digits only, e.g. "86". */
    public static String Mtc_ProfDbGetCountryCode() {
        return MtcStore.get("ProfDb.CountryCode");
    }

    public static int Mtc_ProfDbSetCountryCode(String code) {
        return MtcStore.set("ProfDb.CountryCode", code);
    }

    public static String Mtc_ProfDbGetAppVer() {
        return MtcStore.get("ProfDb.AppVer");
    }

    public static int Mtc_ProfDbSetAppVer(String version) {
        return MtcStore.set("ProfDb.AppVer", version);
    }

    public static String Mtc_ProfDbGetExtParm(String name) {
        return MtcStore.get("ProfDb.Ext." + name);
    }

    /** A null value removes the parameter. */
    public static int Mtc_ProfDbSetExtParm(String name, String value) {
        return MtcStore.set("ProfDb.Ext." + name, value);
    }
}
