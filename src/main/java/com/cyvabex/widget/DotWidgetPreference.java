/*
 * A preference whose widget frame holds a red dot while the dot is set visible. setDotVisible
 * calls notifyChanged only when the flag flips, and the rebind that follows rebuilds the frame in
 * onBindViewHolder.
 */
package com.cyvabex.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A preference that can show a red dot in its widget area to mark that it needs action.
 */
public class DotWidgetPreference extends Preference {

    private boolean dotVisible;

    public DotWidgetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotVisible(boolean visible) {
        if (dotVisible != visible) {
            dotVisible = visible;
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup frame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        // Bound row views are recycled, so without clearing, a dot from an earlier bind would stay
        // or be added twice.
        frame.removeAllViews();
        if (dotVisible) {
            // 8 dp across: density 2.0 gives 16 px.
            int size = (int) (8 * getContext().getResources().getDisplayMetrics().density);
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(Color.RED);
            View dotView = new View(getContext());
            dotView.setBackgroundDrawable(dot);
            frame.addView(dotView, new ViewGroup.LayoutParams(size, size));
        }
        // With no dot the frame is gone, so it takes no room in the row.
        frame.setVisibility(dotVisible ? View.VISIBLE : View.GONE);
    }
}
