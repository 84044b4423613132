package com.cyvabex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Base of the carousel pager; it takes its size from the layout like any ViewPager.
 */
public class PercentageViewPager extends ViewPager {

    public PercentageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
