/*
 * Stands in for the media engine of the cloud calling SDK (native in the original): the listener
 * for its events (what 3: audio route changed, 7: audio error with "AudioError").
 */
package com.cyvabex.cloud.zmf;

import org.json.JSONObject;

public interface ZmfObserver {
    void handleNotification(int what, JSONObject params);
}
