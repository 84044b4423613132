package com.cyvabex.widget;

import android.content.Context;
import android.widget.Scroller;

/**
 * A <code>Scroller</code> that always scrolls with a fixed duration of 500 ms.
 */
public class FixedDurationScroller extends Scroller {
    public FixedDurationScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, 500);
    }

    /**
     * Overridden too, or this overload would use Scroller's default duration instead of 500 ms.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, 500);
    }
}
