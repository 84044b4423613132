/*
 * Stand-in for Facebook In-App Notifications (com.facebook.notifications.NotificationsManager); not
 * the real library. It recognises a push payload in the activity's intent; there is no card to
 * present here, so the payload is only logged.
 */
package com.facebook.notifications;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class NotificationsManager {
    public static final String EXTRA_PAYLOAD_INTENT = "notification_push_payload_intent";

    private NotificationsManager() {
    }

    public static boolean presentCardFromNotification(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_PAYLOAD_INTENT)) {
            return false;
        }
        Log.i("NotificationsManager", "card payload " + intent.getExtras().get(EXTRA_PAYLOAD_INTENT));
        return true;
    }
}
