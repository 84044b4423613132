/*
 * State sets for StateListDrawable; a negated attribute id matches when that state is absent, and
 * the empty set matches any state.
 */
package com.cyvabex.widget;

public interface DrawableStates {
    int[] STATE_PRESSED_WINDOW_FOCUSED = {android.R.attr.state_pressed, android.R.attr.state_window_focused};
    int[] STATE_SELECTED = {android.R.attr.state_selected};
    int[] STATE_UNSELECTED = {-android.R.attr.state_selected};
    int[] STATE_FOCUSED = {android.R.attr.state_focused};
    int[] STATE_DISABLED = {-android.R.attr.state_enabled};
    int[] STATE_EMPTY = new int[] {};
}
