/*
 * Sends each event name and Bundle to Firebase Analytics and ignores the string map; the
 * FirebaseAnalytics instance is fetched once, at construction.
 */
package com.cyvabex.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class FirebaseTracker implements EventTracker {

    private FirebaseAnalytics analytics;

    public FirebaseTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    @Override
    public void track(String eventName, Bundle data, HashMap<String, String> dict) {
        analytics.logEvent(eventName, data);
    }
}
