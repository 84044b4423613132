/*
 * Expands a view from zero to its full content height. The constructor measures the view at its
 * parent's exact width with unbounded height, collapses it to 0 and shows it. Each frame then sets
 * the height to targetHeight times the interpolated time, e.g. a 200 px target at 0.5 gives 100,
 * and the last frame sets WRAP_CONTENT.
 */
package com.cyvabex.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {

    private View view;
    private int targetHeight;

    public HeightAnimation(View view, int duration) {
        this.view = view;
        super.setDuration(duration);

        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
        view.getLayoutParams().height = interpolatedTime == 1
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : (int) (targetHeight * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
