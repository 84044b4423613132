/*
 * Keeps one load state per ad source and tells an optional listener about each change. Subclasses
 * implement load() and report progress through startLoading, markLoaded and markFailed.
 * startLoading arms a 10-second timeout on a handler, and the two marking methods cancel it. If
 * the timeout fires first, the handler starts load() again and then marks the loader failed.
 */
package com.cyvabex.ads;

import android.os.Message;

import com.cyvabex.appbase.WeakHandler;

import java.util.concurrent.TimeUnit;

public abstract class AdLoader {
    public interface Listener {
        void onLoading();
        void onLoaded();
        void onFailed();
        void onImpression();
        void onClicked();
    }

    /**
     * Only LOADING and LOADED are visible outside, through isLoading and isLoaded; NONE, FAILED
     * and STOPPED all read as neither.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_LOADED = 3;
    private static final int STATE_STOPPED = 4;

    private int state = STATE_NONE;

    public boolean isLoaded() {
        return state == STATE_LOADED;
    }

    public Listener listener;
    private final TimeoutHandler timeoutHandler = new TimeoutHandler(this);

    public abstract void load();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return state == STATE_LOADING;
    }

    /**
     * Unlike the other state changes, reset and markStopped tell the listener nothing.
     */
    protected void reset() {
        state = STATE_NONE;
    }

    protected void markStopped() {
        state = STATE_STOPPED;
    }

    protected void startLoading() {
        state = STATE_LOADING;
        // Clearing first means a repeated start leaves one pending timeout and restarts the
        // 10-second window, instead of adding a second timeout.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(10));
        if (listener != null) {
            listener.onLoading();
        }
    }

    protected void markLoaded() {
        state = STATE_LOADED;
        // Cancelling here keeps a late timeout from reloading and failing an ad that has already
        // loaded.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (listener != null) {
            listener.onLoaded();
        }
    }

    protected void markFailed() {
        state = STATE_FAILED;
        timeoutHandler.removeCallbacksAndMessages(null);
        if (listener != null) {
            listener.onFailed();
        }
    }

    protected void notifyImpression() {
        if (listener != null) {
            listener.onImpression();
        }
    }

    protected void notifyClicked() {
        if (listener != null) {
            listener.onClicked();
        }
    }

    private static class TimeoutHandler extends WeakHandler<AdLoader> {
        public TimeoutHandler(AdLoader loader) {
            super(loader);
        }

        // On timeout, the load is started again and the pending attempt is reported as failed
        @Override
        public void onMessage(Message msg, AdLoader loader) {
            loader.load();
            loader.markFailed();
        }
    }

}
