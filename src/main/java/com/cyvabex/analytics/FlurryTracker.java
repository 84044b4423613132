/*
 * Starts the Flurry agent only when the API key string resource is non-empty, then logs each event
 * with the string map and ignores the Bundle.
 */
package com.cyvabex.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.cyvabex.resources.R;

import java.util.HashMap;

public class FlurryTracker implements EventTracker {

    private String apiKey;

    public FlurryTracker(Context context) {
        apiKey = context.getString(R.string.flurry_api_key);
        // With no key the agent is never built, and track later returns early for every event, so
        // Flurry receives nothing.
        if (TextUtils.isEmpty(apiKey)) {
            return;
        }

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000L)
                .withLogLevel(2)
                .build(context, apiKey);
    }

    @Override
    public void track(String eventName, Bundle data, HashMap<String, String> dict) {
        if (TextUtils.isEmpty(apiKey)) {
            return;
        }

        if (dict == null) {
            FlurryAgent.logEvent(eventName);
        } else {
            FlurryAgent.logEvent(eventName, dict);
        }
    }
}
