/*
 * Stands in for the cloud calling SDK (native in the original): the result codes its calls return.
 */
package com.cyvabex.cloud.lemon;

public interface MtcConstants {
    int ZOK = 0;
    int ZFAILED = 1;
    long INVALIDID = -1;
}
