/*
 * Stand-in for the Tapjoy SDK (com.tapjoy.TJPlacement); not the real library. A request gets content
 * at once (reported on the main looper); shown, the content is dismissed a short while later.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    static final long DISPLAY_MILLIS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        handler.post(() -> {
            contentReady = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        listener.onContentShow(this);
        handler.postDelayed(() -> listener.onContentDismiss(this), DISPLAY_MILLIS);
    }
}
