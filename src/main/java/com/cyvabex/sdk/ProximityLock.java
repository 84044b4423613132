/*
 * Keeps at most one proximity screen-off wake lock. Acquiring while one exists does nothing, and
 * releasing clears the field so the next acquire creates a fresh lock.
 */
package com.cyvabex.sdk;

import android.content.Context;
import android.os.PowerManager;

public class ProximityLock {
	
	private static PowerManager.WakeLock proximityWakeLock;
	
	public static void acquireProximityLock(Context context) {
		if (proximityWakeLock == null) {
	        // The application context is used so the lock does not hold on to the caller's
	        // activity.
	        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
	        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MtcProximity");
	        try {
	        	proximityWakeLock.acquire();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
    }
	
    public static void releaseProximityLock() {
        if (proximityWakeLock != null) {
        	try {
        		proximityWakeLock.release();
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
        	// The field is cleared even if release throws, so a later acquire always starts over.
        	proximityWakeLock = null;
        }
    }

}
