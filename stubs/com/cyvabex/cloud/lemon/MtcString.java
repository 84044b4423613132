/*
 * Stands in for the cloud calling SDK (native in the original): a string filled in by a call, as
 * MtcProvDb.Mtc_ProvDbGetExtnParm does.
 */
package com.cyvabex.cloud.lemon;

public class MtcString {
    String value;

    public String getValue() {
        return value;
    }
}
