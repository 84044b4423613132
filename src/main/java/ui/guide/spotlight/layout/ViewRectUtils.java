/*
 * Computes a view's rectangle relative to one of its ancestors, walking up the view tree and
 * summing each view's offset within its parent.
 */
package ui.guide.spotlight.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ViewRectUtils {

    public static Rect getRelativeRect(View parent, View child) {
        // Null arguments are rejected up front rather than failing partway through the walk.
        if (child == null || parent == null) {
            throw new IllegalArgumentException("parent and child can not be null .");
        }
        Rect rect = null;
        Context context = child.getContext();
        View rootView = null;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            rootView = activity.getWindow().getDecorView();
        }
        rect = new Rect();

        Rect hitRect = new Rect();

        // Here the result is the view's hit rect, which is in the coordinates of its own parent.
        if (child == parent) {
            child.getHitRect(rect);
            return rect;
        }

        // The walk stops at parent, or at the window's decor view when the child's context is an
        // Activity. Each step adds the current view's left and top within its own parent.
        View tempChild = child;
        while (tempChild != rootView && tempChild != parent) {
            tempChild.getHitRect(hitRect);
            View view = (View) tempChild.getParent();
            if (!tempChild.getClass().equals("NoSaveStateFrameLayout")) {
                rect.left += hitRect.left;
                rect.top += hitRect.top;
            }
            tempChild = view;
            // a ViewPager page's own offset is skipped
            if ((tempChild != null) && (tempChild.getParent() != null) && tempChild.getParent() instanceof ViewPager) {
                tempChild = (View) tempChild.getParent();
            }
        }
        // Example: a child at (10, 20) inside a layout at (5, 5) inside parent gives left 15 and
        // top 25. With a measured size of 40x30, the result is (15, 25, 55, 55). Measured size is
        // used, so the child must have been measured.
        rect.right = rect.left + child.getMeasuredWidth();
        rect.bottom = rect.top + child.getMeasuredHeight();
        return rect;
    }
}
