package com.cyvabex.widget;

import android.support.v4.view.ViewPager;

/**
 * Adds no members. Lets callers implement ViewPager.OnPageChangeListener under this name.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener  {
}
