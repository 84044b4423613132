/*
 * Image button whose onDraw replaces the ImageView drawing. It centers the drawable in the padded
 * area, shrinks it for FIT_CENTER when it does not fit, and rotates it by currentAngle. While
 * currentAngle differs from targetAngle, each frame computes the angle from elapsed time and
 * invalidates until endTime, then snaps to the target.
 */
package com.cyvabex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * The difference between CircleButton and AppCompatImageButton is
 * that CircleButton can rotate the image during drawing.
 */
public class CircleButton extends AppCompatImageButton implements DrawableStates {

    private int currentAngle = 0;
    private int startAngle = 0;
    private int targetAngle = 0;
    private boolean clockwise = false;

    private long startTime = 0;
    private long endTime = 0;

    public CircleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Drawable d = getDrawable();
        // With no drawable or zero-size bounds, nothing is drawn on top of the background.
        if (null == d) {
            return;
        }

        final Rect bounds = d.getBounds();
        final int dwidth = bounds.right - bounds.left;
        final int dheight = bounds.bottom - bounds.top;

        if (dwidth == 0 || dheight == 0) {
            return;
        }

        if (currentAngle != targetAngle) {
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            if (currentTime < endTime) {
                final int duration = (int) (currentTime - startTime);
                // Rotation runs at 270 degrees per second. Example: startAngle 90, clockwise, 400
                // ms elapsed gives 400 * 270 / 1000 = 108, so 198; counter-clockwise gives -108 +
                // 90 = -18, which wraps to 342.
                int dist = (int) (clockwise ? duration : -duration) * 270 / 1000;
                dist += startAngle;
                currentAngle = dist >= 0 ? dist % 360 : (dist % 360) + 360;
                invalidate();
            } else {
                currentAngle = targetAngle;
            }
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;

        final int saveCount = canvas.getSaveCount();

        if (getScaleType() == ImageView.ScaleType.FIT_CENTER
                && (contentWidth < dwidth || contentHeight < dheight)) {
            // Uses the smaller ratio so both sides fit: a 48 by 48 content area with a 96 by 64
            // drawable scales by min(0.5, 0.75) = 0.5.
            final float scale = Math.min((float) contentWidth / dwidth, (float) contentHeight / dheight);
            canvas.scale(scale, scale, contentWidth / 2.0f, contentHeight / 2.0f);
        }

        // Move to position the Drawable at the correct spot.
        final int tx = paddingLeft + (contentWidth / 2);
        final int ty = paddingTop + (contentHeight / 2);
        canvas.translate(tx, ty);

        // Rotate around the center point.
        canvas.rotate(-currentAngle);

        // Translate so the Drawable center is at 0,0.
        canvas.translate(-dwidth / 2, -dheight / 2);

        // Finally, let Drawable draw itself.
        d.draw(canvas);

        // Restore the saved state.
        canvas.restoreToCount(saveCount);
    }
}
