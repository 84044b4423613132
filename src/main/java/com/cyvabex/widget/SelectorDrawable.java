package com.cyvabex.widget;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

/**
 * A StateListDrawable that keeps one ColorFilter per child and applies it whenever that child is
 * selected.
 */
public class SelectorDrawable extends StateListDrawable {
    
    private int currentIndex = -1;
    private int count = 0;
    private SparseArray<ColorFilter> colorFilters;

    public SelectorDrawable() {
        colorFilters = new SparseArray<>();
    }

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        addStateWithFilter(stateSet, drawable, null);
    }

    public void addStateWithFilter(int[] stateSet, Drawable drawable, ColorFilter colorFilter) {
        // count tracks the index that super.addState gives the new child, since children are
        // appended from 0.
        // The filter is stored first, as super.addState may select the new child at once.
        int index = count;
        colorFilters.put(index, colorFilter);
        super.addState(stateSet, drawable);
        count++;
    }

    @Override
    public boolean selectDrawable(int index) {
        // The filter is set before the child is shown. If selection fails, the filter of the
        // still-current child is restored. A null entry clears the filter.
        if (currentIndex != index) {
            setColorFilter(getColorFilter(index));
        }
        boolean selected = super.selectDrawable(index);
        currentIndex = selected ? index : currentIndex;
        if (!selected) {
            setColorFilter(getColorFilter(currentIndex));
        }
        return selected;
    }
    
    private ColorFilter getColorFilter(int index) {
        return colorFilters != null ? colorFilters.get(index) : null;
    }

}
