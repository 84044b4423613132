/*
 * Recognizes the two sync control keys by exact string match. Calling equals on the constants
 * means a null key returns false.
 */
package com.cyvabex.call.layer;

public class SyncKeys {
    public static boolean isSyncStartKey(String key) {
        return SYNC_START_KEY.equals(key);
    }

    public static boolean isSyncStopKey(String key) {
        return SYNC_STOP_KEY.equals(key);
    }

    private final static String SYNC_START_KEY = "sync_start_key";
    private final static String SYNC_STOP_KEY = "sync_stop_key";
}
