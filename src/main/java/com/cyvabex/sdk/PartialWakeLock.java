/*
 * Holds one partial wake lock, created on first use and shared by all callers. A new acquire
 * releases a held lock first, so the latest call sets the timeout.
 */
package com.cyvabex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PartialWakeLock {
	
    private static PowerManager.WakeLock wakeLock;
    
    @SuppressLint("Wakelock")
	public static void acquire(long time) {
    	log("acquire:" + time);
    	
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) MtcDelegate.appContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            if (Build.VERSION.SDK_INT <= 10) {
            	// With reference counting off, one release frees the lock however many times it
            	// was acquired.
            	wakeLock.setReferenceCounted(false);
            }
        }
        else if (wakeLock.isHeld()) {
        	try {
        		// Releasing before re-acquiring lets a new timeout replace the old one instead of
        		// stacking.
        		wakeLock.release();
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
        	log("acquire already");
        }
        
        // A negative time holds the lock until it is released; any other value is a timeout in
        // milliseconds.
        if (time < 0) {
        	wakeLock.acquire();
        }
        else {
        	wakeLock.acquire(time);
        }
        
        log("acquire end");
    }
	
    private static void log(String str) {
    	DebugLog.logInfo("MtcWakeLock", str);
	}
    
}
