/*
 * Declares what a spotlight anchor exposes, namely its BoundsHolder and its View, plus nested
 * one-method callbacks for bounds, positioning, refresh, removal and layout-done notifications.
 */
package ui.guide.spotlight.callback;

import android.view.View;

import ui.guide.spotlight.model.BoundsHolder;

public interface ViewAnchor {
    BoundsHolder getHolder();

    View getView();

    interface BoundsCallback {
        void onBounds(BoundsHolder holder);
    }

    interface PositionCallback {
        void onPositioned(BoundsHolder holder, View view, View parent);
    }

    interface Refreshable {
        void onRefresh();
    }

    interface OnRemoveListener {
        void onRemove();
    }

    interface OnLayoutedListener {
        void onLayouted();
    }
}
