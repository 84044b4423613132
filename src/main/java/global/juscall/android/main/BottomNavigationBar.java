/*
 * Lays out a horizontal row of TabItemView tabs and tracks which one is selected. Callers queue
 * tabs with addTab, then call addTabViews once to add a view per tab with equal width. A click on
 * a tab view, or a call to selectTab, goes through updateSelection, which moves the selected state
 * and title color from the old tab to the new one and reports the index to a listener. The
 * listener is held only through a WeakReference, so the caller must keep its own reference to it.
 */
package global.juscall.android.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BottomNavigationBar extends LinearLayout {

    private ArrayList<TabItemView> tabs;

    /**
     * Weak, so the bar does not keep the listener alive; once it is collected, updateSelection
     * skips the notification.
     */
    private WeakReference<TabSelectedListener> tabSelectedListener;
    /**
     * -1 means no tab has been selected yet, so updateSelection has no old tab to clear.
     */
    private int selectedIndex = -1;
    private Context context;

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BottomNavigationBar addTab(TabItemView item) {
        if(tabs == null) {
            tabs = new ArrayList<>();
        }

        tabs.add(item);
        return this;
    }

    public TabItemView getTab(int position) {
        if(tabs == null) {
            return null;
        }

        // ArrayList.get throws IndexOutOfBoundsException for a position outside the tabs added so
        // far.
        return tabs.get(position);
    }

    /**
     * Iterates tabs directly, so at least one addTab call must come first; each view's click
     * listener captures its index in the list.
     */
    public void addTabViews() {
        int i = 0;
        for (final TabItemView item : tabs) {
            // Zero width with weight 1 gives every tab an equal share of the bar's width.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            View view;
            if (item.isPlainTab()) {
                view = item.createView(context);
            } else {
                view = item.createGetFreeView(context);
            }
            view.setLayoutParams(params);
            final int finalI = i;
            view.setOnClickListener(view1 -> onTabClicked(finalI,view1));
            addView(view);
            i++;
        }
    }

    private void onTabClicked(int position,View v) {
        updateSelection(position);
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        tabSelectedListener = new WeakReference<>(listener);
    }

    public void selectTab(int position) {
        updateSelection(position);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);
    }

    private void updateSelection(int index) {
        // Re-selecting the current tab returns here, so the listener is not told again.
        if (selectedIndex == index)
            return;

        TabItemView newTab = tabs.get(index);
        // Disabled tabs keep the current selection but still notify the listener
        if (newTab.isEnabled()) {
            if (selectedIndex != -1) {
                TabItemView oldTab = tabs.get(selectedIndex);

                // Plain tabs also switch their title color; other tabs only change their view's
                // selected state.
                if(oldTab.isPlainTab()){
                    View view = oldTab.createView(context);
                    view.setSelected(false);
                    oldTab.setTitleColor(Color.parseColor("#61000000"));
                }else {
                    View view = oldTab.createGetFreeView(context);
                    view.setSelected(false);
                }
            }

            if(newTab.isPlainTab()) {
                View view = newTab.createView(context);
                view.setSelected(true);
                newTab.setTitleColor(Color.parseColor("#FF00AB88"));
            }else {
                View view = newTab.createGetFreeView(context);
                view.setSelected(true);
            }

            selectedIndex = index;
        }

        if (tabSelectedListener == null || tabSelectedListener.get() == null)
            return;

        tabSelectedListener.get().onTabSelected(index);
    }

    public interface TabSelectedListener {
        void onTabSelected(int index);
    }

}
