/*
 * Fans one event out to the Facebook, Firebase and Flurry trackers in that fixed order, passing
 * the same Bundle and map to each.
 */
package com.cyvabex.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class CompositeTracker implements EventTracker {

    private FacebookTracker facebookTracker;
    private FirebaseTracker firebaseTracker;
    private FlurryTracker flurryTracker;

    public CompositeTracker(Context context) {
        facebookTracker = new FacebookTracker(context.getApplicationContext());
        firebaseTracker = new FirebaseTracker(context.getApplicationContext());
        flurryTracker = new FlurryTracker(context);
    }

    @Override
    public void track(String eventName, Bundle data, HashMap<String, String> dict) {
        // Nothing here catches exceptions, so an exception from an earlier tracker stops the later
        // trackers from seeing the event.
        facebookTracker.track(eventName, data, dict);
        firebaseTracker.track(eventName, data, dict);
        flurryTracker.track(eventName, data, dict);
    }
}
