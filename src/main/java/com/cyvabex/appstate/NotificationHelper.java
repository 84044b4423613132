package com.cyvabex.appstate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.cyvabex.app.JStickyService;
import com.cyvabex.res.R;

/**
 * The channel the app's notifications are posted on, and the resident notification, which shows
 * the client's state to the logged-in user.
 */
public class NotificationHelper {

    /**
     * On API 26 and later a notification is only shown on an existing channel, so this runs
     * before the first one is posted. Creating it again changes nothing.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("global.juscall.android.channel.id",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The client is up for user, so the resident notification shows it.
     */
    public static void attach(Context context, String user) {
        refresh();
    }

    /**
     * The client has stopped, so the resident notification shows that.
     */
    public static void detach(Context context) {
        refresh();
    }

    private static void refresh() {
        if (JStickyService.instance != null) {
            JStickyService.instance.refreshIfEnabled();
        }
    }
}
