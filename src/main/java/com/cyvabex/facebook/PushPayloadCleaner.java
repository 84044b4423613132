package com.cyvabex.facebook;

import android.app.Activity;

public class PushPayloadCleaner {

    public static void clearPushPayload(Activity activity) {
        // The payload extra is removed only when presentCardFromNotification accepts this
        // activity; otherwise the intent is left unchanged.
        if (com.facebook.notifications.NotificationsManager.presentCardFromNotification(activity)) {
            activity.getIntent().removeExtra("notification_push_payload_intent");
        }
    }
}
