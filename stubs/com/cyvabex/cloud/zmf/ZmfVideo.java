/*
 * Stands in for the media engine of the cloud calling SDK (native in the original): video. The
 * app makes audio calls only, so there is nothing to set up.
 */
package com.cyvabex.cloud.zmf;

import android.content.Context;

public class ZmfVideo {

    public static void initialize(Context context) {
    }
}
