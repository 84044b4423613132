/*
 * Reports wired headset plug and unplug broadcasts to a listener that is held only through a weak
 * reference, so the receiver does not keep the listener alive. Call register to start receiving.
 * Once the listener has been collected or cleared, the next broadcast makes the receiver
 * unregister itself.
 */
package com.cyvabex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

public class MtcHeadsetPlugReceiver extends BroadcastReceiver {

    private WeakReference<OnHeadsetPlugListener> listener;

    public interface OnHeadsetPlugListener {
        void onPlugStateChanged(boolean plugged);
    }

    public void setListener(OnHeadsetPlugListener listener) {
        // A null listener clears the reference, so the next broadcast unregisters the receiver.
        this.listener = listener == null ? null : new WeakReference<>(listener);
    }

    public OnHeadsetPlugListener getListener() {
        return listener == null ? null : listener.get();
    }

    public boolean plugged;

    public void register(Context context)
    {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(this, intentFilter);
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
        OnHeadsetPlugListener l = getListener();
        if (l == null) {
            unregister(context);
            return;
        }

        int state = intent.getIntExtra("state", 0);
        // A missing extra reads as 0, so only a state of exactly 1 counts as plugged. The result
        // is also kept in the public plugged field.
        plugged = (state == 1);
        l.onPlugStateChanged(plugged);
    }

}
