/*
 * Builds a state-list background one state at a time, optionally wrapped in a ripple. Each applyX
 * call first adds the pending state to a SelectorDrawable, then starts a new pending state whose
 * drawable kind follows the current mode: a resource drawable tinted by a color filter, a
 * GradientDrawable of the chosen shape, or a plain ColorDrawable. Mode, shape, resource, corner
 * radius and ripple color carry over across states, while color, stroke, state set and background
 * are cleared after each state is added. So choose the mode before an applyX call and set color or
 * stroke after it, e.g. setShape(s).applyPressed().setColor(a).applyDefault().setColor(b).build().
 */
package com.cyvabex.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

public class BackgroundBuilder implements DrawableStates{

    private int resId;
    /**
     * -1 means no kind was chosen, so setStates creates no drawable and apply adds nothing; 0 is a
     * gradient shape, 1 a resource, 2 a solid color.
     */
    private int mode;
    private int shape;
    private float cornerRadius;
    /**
     * -1 marks the color as unset; reset() restores that value after every state is added.
     */
    private int color;
    private int rippleColor;

    private int strokeColor;
    private int strokeWidth;
    private int[] stateSet;
    private Drawable background;
    private Resources resources;

    private final SelectorDrawable stateDrawable;

    public BackgroundBuilder(Context context) {
        resources = context.getResources();
        stateDrawable = new SelectorDrawable();

        resId = -1;
        shape = -1;
        cornerRadius = 0;
        rippleColor = -1;
        mode = -1;
        strokeWidth = -1;
        strokeColor = -1;
        // Clears the per-state fields after the sentinels above, the same way each added state is
        // cleared.
        reset();
    }

    public BackgroundBuilder setBackgroundResource(int resId) {
        mode = 1;
        this.resId = resId;
        return this;
    }

    public BackgroundBuilder setShape(int shape) {
        mode = 0;
        this.shape = shape;
        return this;
    }

    public BackgroundBuilder useSolidColor() {
        mode = 2;
        return this;
    }

    public BackgroundBuilder setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public BackgroundBuilder applyPressed() {
        setStates(STATE_PRESSED_WINDOW_FOCUSED);
        return this;
    }

    public BackgroundBuilder applyFocused() {
        setStates(STATE_FOCUSED);
        return this;
    }

    public BackgroundBuilder applyDisabled() {
        setStates(STATE_DISABLED);
        return this;
    }

    public BackgroundBuilder applySelected() {
        setStates(STATE_SELECTED);
        return this;
    }

    public BackgroundBuilder applyDefault() {
        setStates(STATE_EMPTY);
        return this;
    }

    public BackgroundBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public BackgroundBuilder setStroke(int color, int width) {
        strokeColor = color;
        strokeWidth = width;
        return this;
    }

    public BackgroundBuilder setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
        return this;
    }

    public Drawable build() {
        // Adds the last pending state; without this the state begun by the final applyX call would
        // be lost.
        apply();
        // The ripple wraps the whole selector with a null mask. It is skipped when no ripple color
        // was set, and below API 21, where RippleDrawable does not exist.
        if (rippleColor == -1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return stateDrawable;
        }
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), stateDrawable, null);
    }

    private void apply() {
        if (background != null) {
            if (mode == 1) {
                applyTint();
            } else if (mode == 0) {
                applyGradient();
            }
        } else if (mode == 2 && color != -1) {
            applySolid();
        }
        reset();
    }

    private void applyTint() {
        // SRC_ATOP paints the color over the drawable's opaque pixels. SelectorDrawable stores the
        // filter under the child's index and applies it when that child is selected.
        ColorFilter colorFilter = color == -1 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        stateDrawable.addStateWithFilter(stateSet, background, colorFilter);
    }

    private void applyGradient() {
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(color);
            gradientDrawable.setCornerRadius(cornerRadius);
            // A width of -1 means setStroke was not called for this state.
            if (strokeWidth != -1) {
                gradientDrawable.setStroke(strokeWidth, strokeColor);
            }
        }
        stateDrawable.addState(stateSet, background);
    }

    private void applySolid() {
        Drawable solidDrawable = new ColorDrawable(color);
        stateDrawable.addState(stateSet, solidDrawable);
    }

    private void setStates(final int[] states) {
        // Must run before stateSet and background are replaced, or the previous state would be
        // overwritten without being added.
        apply();
        stateSet = states;

        if (mode == 1) {
            background = resources.getDrawable(resId);
        } else if (mode == 0) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(shape);
            background = gradientDrawable;
        }
    }
    
    private void reset() {
        color = -1;
        stateSet = null;
        background = null;
        strokeWidth = -1;
        strokeColor = -1;
    }
}
