/*
 * Handler that holds its target only weakly, so queued messages do not keep the target alive.
 * handleMessage passes each message to onMessage only while the target still exists and drops it
 * otherwise.
 */
package com.cyvabex.appbase;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> reference;

    public WeakHandler(T t) {
        reference = new WeakReference<T>(t);
    }

    protected T getTarget() {
        return reference.get();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        T target = getTarget();
        if (target != null) {
            onMessage(msg, target);
        }
    }

    public abstract void onMessage(Message msg, T target);

}
