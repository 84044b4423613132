/*
 * Stands in for the cloud calling SDK (native in the original): the account database of the open
 * profile (see MtcStore). Id type 1 is a phone account, whose id is its phone number.
 */
package com.cyvabex.cloud.lemon;

public class MtcUeDb {

    public static String Mtc_UeDbGetPhone() {
        return MtcStore.get("UeDb.Phone");
    }

    public static int Mtc_UeDbSetPhone(String phone) {
        return MtcStore.set("UeDb.Phone", phone);
    }

    public static String Mtc_UeDbGetPassword() {
        return MtcStore.get("UeDb.Password");
    }

    public static int Mtc_UeDbSetPassword(String password) {
        return MtcStore.set("UeDb.Password", password);
    }

    public static int Mtc_UeDbGetIdType() {
        return MtcStore.getInt("UeDb.IdType");
    }

    public static int Mtc_UeDbSetIdType(int type) {
        return MtcStore.set("UeDb.IdType", type);
    }

    /** The id type's name, as MtcUser writes it in URIs. */
    public static String Mtc_UeDbGetIdTypeX() {
        return MtcUser.typeName(Mtc_UeDbGetIdType());
    }

    /** The phone number for a phone account, else the uid. */
    public static String Mtc_UeDbGetId() {
        return Mtc_UeDbGetIdType() == 1 ? Mtc_UeDbGetPhone() : Mtc_UeDbGetUid();
    }

    public static String Mtc_UeDbGetUid() {
        return MtcStore.get("UeDb.Uid");
    }

    public static int Mtc_UeDbSetUid(String uid) {
        return MtcStore.set("UeDb.Uid", uid);
    }

    public static int Mtc_UeDbSetAppKey(String appKey) {
        return MtcStore.set("UeDb.AppKey", appKey);
    }

    public static int Mtc_UeDbSetAuthCountryCode(String code) {
        return MtcStore.set("UeDb.AuthCountryCode", code);
    }

    public static int Mtc_UeDbSetNetwork(String network) {
        return MtcStore.set("UeDb.Network", network);
    }

    public static int Mtc_UeDbSetEntry(String entry) {
        return MtcStore.set("UeDb.Entry", entry);
    }
}
