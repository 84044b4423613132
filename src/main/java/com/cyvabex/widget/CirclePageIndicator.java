/*
 * Draws a row of page dots for a ViewPager. Nothing is drawn until setViewPager is called; it adds
 * a page listener so every page change redraws the view. Each draw reads the page count and
 * current item from the pager.
 */
package com.cyvabex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.cyvabex.theme.ThemeHelper;

/**
 * One dot per page of a ViewPager, centred, with the current page's dot in the theme color.
 */
public class CirclePageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp in pixels: density 2.0 gives 6 px.
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A dot's diameter plus vertical padding, 12 px plus padding at density 2.0; resolveSize
        // lets the parent's spec cap or replace it.
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager or adapter yet, and with a count of zero, no dots are drawn.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Dots are one diameter apart: centre to centre is four radii.
        float x = getWidth() / 2f - (count - 1) * 2 * radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? ThemeHelper.getThemeColor() : Color.LTGRAY);
            // With 3 pages and radius 6 the centres fall at width/2 - 24, width/2 and width/2 +
            // 24.
            canvas.drawCircle(x + i * 4 * radius, y, radius, paint);
        }
    }
}
