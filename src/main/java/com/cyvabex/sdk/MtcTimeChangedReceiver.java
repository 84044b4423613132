/*
 * Forwards time-related broadcasts to a weakly held listener. Minute ticks are passed on only at
 * 00:00 local time, while any other action that reaches the receiver is passed on at once. When
 * the listener is gone, the receiver unregisters itself on the next broadcast.
 */
package com.cyvabex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import java.lang.ref.WeakReference;

public class MtcTimeChangedReceiver extends BroadcastReceiver {

    private WeakReference<TimeChangedListener> listener;

    public interface TimeChangedListener {
        void onTimeChanged();
    }

    public void setListener(TimeChangedListener listener) {
        // Even a null listener is wrapped, so getListener then returns null and the next broadcast
        // unregisters the receiver.
        this.listener = new WeakReference<>(listener);
    }

    public TimeChangedListener getListener() {
        return listener == null ? null : listener.get();
    }

    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            // not registered
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TimeChangedListener l = getListener();
        if (l == null) {
            unregister(context);
            return;
        }

        // on time ticks, only notify at midnight
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            Time time = new Time();
            time.setToNow();
            // A tick at 00:00 passes, while one at 00:01 or 13:00 returns without notifying.
            if (time.hour != 0 || time.minute != 0) {
                return;
            }
        }

        l.onTimeChanged();
    }
}
