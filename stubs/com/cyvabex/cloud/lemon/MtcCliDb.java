/*
 * Stands in for the cloud calling SDK (native in the original): the client database. Values are
 * read straight from the profile here, so applying them has nothing left to do.
 */
package com.cyvabex.cloud.lemon;

public class MtcCliDb {

    public static int Mtc_CliDbApplyAll() {
        return Mtc.ZOK;
    }
}
