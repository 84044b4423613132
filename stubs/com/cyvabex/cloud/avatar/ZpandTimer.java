/*
 * Stands in for the cloud calling SDK's timer (native in the original), which wakes the device
 * for the SDK's own timers. The stand-in's timers run on the main looper instead, so it has
 * nothing to set up.
 */
package com.cyvabex.cloud.avatar;

import android.content.Context;

public class ZpandTimer {

    public static void init(Context context, String appId) {
    }

    public static void setWakeup(boolean wakeup) {
    }
}
