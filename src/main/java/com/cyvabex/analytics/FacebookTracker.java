/*
 * Forwards events to the Facebook AppEventsLogger. The logger is created lazily on first use, and
 * each event and its bundle are written to the debug log before sending.
 */
package com.cyvabex.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.cyvabex.sdk.DebugLog;

import java.util.HashMap;

public class FacebookTracker implements EventTracker {

    private static final String TAG = "FacebookTracker";

    private Context appContext;
    private AppEventsLogger logger;

    public FacebookTracker(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void track(String eventName, Bundle data, HashMap<String, String> dict) {
        ensureLogger();
        if (logger != null) {
            logDebug(eventName + " " + data);
            logger.logEvent(eventName, data);
        }
    }

    /**
     * A failed creation is swallowed and leaves logger null, so that event is skipped and creation
     * is tried again on the next track call.
     */
    private void ensureLogger() {
        if (logger == null) {
            try {
                logger = AppEventsLogger.newLogger(appContext);
            } catch (Exception ignore) {
            }
        }
    }

    private static void logDebug(String message) {
        DebugLog.logInfo(TAG, message);
    }
}
