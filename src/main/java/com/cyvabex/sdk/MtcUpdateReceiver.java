/*
 * Opens the URL carried in the extra_url extra with a view intent, and ignores broadcasts whose
 * URL is null or empty.
 */
package com.cyvabex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class MtcUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String url = intent.getStringExtra("extra_url");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires the new-task flag.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On API 21 and later the activity is started after a one-second delay.
        if (Build.VERSION.SDK_INT >= 21) {
            // The delayed start is posted to MtcDelegate.handler and uses the same context that
            // was passed to onReceive.
            MtcDelegate.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(viewIntent);
                }
            }, 1000L);
        } else {
            context.startActivity(viewIntent);
        }
    }
}
