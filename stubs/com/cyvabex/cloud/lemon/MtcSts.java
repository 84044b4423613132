/*
 * Stands in for the cloud calling SDK (native in the original): traffic statistics. Nothing is
 * counted here, so the data link kind is only accepted.
 */
package com.cyvabex.cloud.lemon;

public class MtcSts {

    public static int Mtc_StsSetDataLink(boolean mobile) {
        return Mtc.ZOK;
    }
}
