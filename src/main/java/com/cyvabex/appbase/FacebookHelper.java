/*
 * Holds share-related flags: supportsModernApi is true from API 15 up, and the constructor sets
 * active to true. initFacebook clears the push payload for the given activity.
 */
package com.cyvabex.appbase;

import android.app.Activity;
import android.os.Build;

import com.cyvabex.facebook.PushPayloadCleaner;

public class FacebookHelper {
    protected boolean shareInProgress = false;
    protected final boolean supportsModernApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    protected final boolean active;

    public FacebookHelper() {
        active = true;
    }

    public final void initFacebook(Activity activity) {
        PushPayloadCleaner.clearPushPayload(activity);
    }
}
