/*
 * Callback that receives each event as a Bundle and a string map, both null when the event has no
 * parameters.
 */
package com.cyvabex.analytics;

import android.os.Bundle;

import java.util.HashMap;

public interface EventTracker {
    void track(String eventName, Bundle data, HashMap<String, String> dict);
}
