/*
 * Sticky background service that, while the resident notification setting is on, runs in the
 * foreground with an ongoing minimum-priority notification whose text follows the SDK connection
 * state. A start command without a "type" extra, including the null intent Android passes when it
 * restarts a sticky service, refreshes that notification. Tapping the notification brings the home
 * activity forward. The static instance is set on create and cleared on destroy.
 */
package com.cyvabex.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.ResidentNotificationSettings;
import com.cyvabex.theme.ThemeHelper;

public abstract class JStickyService extends Service {
    public static JStickyService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a sticky restart, so the notification is rebuilt as well.
        if (intent == null || !intent.hasExtra("type")) {
            refreshIfEnabled();
        }
        return START_STICKY;
    }

    public void refreshIfEnabled() {
        if (ResidentNotificationSettings.isResidentNotificationEnabled(getApplicationContext())) {
            updateNotification();
        }
    }

    /**
     * Maps the SDK state to one status line: connecting states, connected (16), and disconnected
     * states, which are split by network type -2 into "network unavailable" or "not connected".
     * Any other state, such as 1 or 19, keeps the slogan.
     */
    public void updateNotification() {
        int strId = R.string.Slogan;
        int state = MtcDelegate.getState();
        switch (state) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 14:
                strId = R.string.Connecting;
                break;
            case 16:
                strId = R.string.Connected;
                break;
            case 4:
            case 7:
            case 10:
            case 13:
            case 15:
            case 18:
                int networkType = MtcDelegate.getNetworkType();
                strId = (networkType == -2)
                        ? R.string.Network_unavailable
                        : R.string.Not_connected;
                break;
            default:
                break;
        }

        String content = getString(strId);
        logDebug("refreshResidentNotification: state=" + MtcDelegate.getState());
        showNotification(content);
    }

    private void showNotification(String content) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, JApplication.instance.getHomeActivityClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code 1009 means each call targets the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1009, intent, 0);
        Notification notification = buildNotification(
                getString(R.string.app_name),
                content,
                pendingIntent,
                true,
                Notification.PRIORITY_MIN
        );
        // The same notification id is used on every call, so each update replaces the current
        // notification instead of adding another.
        startForeground(getResources().getInteger(R.integer.notify_foreground), notification);
    }

    private Notification buildNotification(String title,
                                           String content,
                                           PendingIntent pendingIntent,
                                           boolean ongoing,
                                           int priority) {
        Context context = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "global.juscall.android.channel.id");
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setLargeIcon(AppUtils.getLauncherIcon(getApplicationContext()));
        // Accent color is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ThemeHelper.getThemeColor());
        }
        builder.setSmallIcon(getNotificationIcon());
        builder.setOngoing(ongoing);
        // Auto-cancel is always the opposite of ongoing, so this ongoing notification stays when
        // tapped.
        builder.setAutoCancel(!ongoing);
        builder.setPriority(priority);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Subclasses may override this to supply their own small icon.
     */
    protected int getNotificationIcon() {
        return R.drawable.ic_notify_default;
    }

    private static final String TAG = "JStickyService";

    private static void logDebug(String msg) {
        DebugLog.logInfo(TAG, msg);
    }
}
