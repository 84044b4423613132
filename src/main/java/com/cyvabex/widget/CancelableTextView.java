/*
 * TextView whose right compound drawable acts as a button. When a finger lifts inside that
 * drawable's horizontal band, the registered listener is called and the touch is consumed; any
 * other touch goes to the normal TextView handling.
 */
package com.cyvabex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that reports taps on its right compound drawable.
 */
public class CancelableTextView extends TextView {
    public interface OnDrawableRightClickListener {

        /**
         * Called when the right drawable is clicked.
         * @param view The view whose right drawable was tapped.
         */
        void onDrawableRightClick(View view);
    }
    /**
     * Positions in the array returned by getCompoundDrawables, which is ordered left, top, right,
     * bottom.
     */
    final int drawableLeftIndex = 0;
    final int drawableTopIndex = 1;
    final int drawableRightIndex = 2;
    final int drawableBottomIndex = 3;
    private OnDrawableRightClickListener drawableRightListener;
    public CancelableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public CancelableTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    public void setDrawableRightListener(final OnDrawableRightClickListener listener) {
        drawableRightListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableRightListener != null) {
            final Drawable drawableRight = getCompoundDrawables()[drawableRightIndex];
            // The hit area is every x right of the drawable's left edge, measured back from the
            // view width minus right padding. Example: width 300, right padding 10 and a drawable
            // 40 wide give x > 250. Vertical position is not checked.
            if (drawableRight != null && event.getX() > (getWidth() - getPaddingRight() - drawableRight.getIntrinsicWidth())) {
                drawableRightListener.onDrawableRightClick(this);
                return true;
            }
        }

        return super.onTouchEvent(event);
    }
}
