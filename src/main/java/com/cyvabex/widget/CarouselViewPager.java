/*
 * Auto-advancing pager: a handler message fires 5000 ms after attach or after any page selection
 * and moves to the next page, wrapping to the first. Attach registers the listener and starts the
 * timer; detach removes both, so no tick outlives the window. The scroller is replaced by
 * reflection at construction.
 */
package com.cyvabex.widget;

import android.content.Context;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.cyvabex.appbase.WeakHandler;

import java.lang.reflect.Field;

public class CarouselViewPager extends PercentageViewPager {

    private CarouselHandler handler = new CarouselHandler(this);

    /**
     * Every selection, whether from a swipe or an automatic advance, clears pending ticks and
     * schedules a new one, so the timer restarts after each page change.
     */
    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
            // Ignore
        }

        @Override
        public void onPageSelected(int i) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0,  5000);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stores the scroll state, not a page index; 0 is ViewPager's idle state, which
            // onMessage checks before advancing.
            currentPage = state;
        }
    };

    private int currentPage = 0;

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller(context);
    }

    // Swaps the pager's scroller field by reflection.
    private void replaceScroller(Context context) {
        // Any reflection failure is printed, and the pager keeps its default scroller.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new FixedDurationScroller(context));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnPageChangeListener(pageChangeListener);
        handler.sendEmptyMessageDelayed(0,  5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnPageChangeListener(pageChangeListener);
        handler.removeCallbacksAndMessages(null);
    }

    private static class CarouselHandler extends WeakHandler<CarouselViewPager> {

        CarouselHandler(CarouselViewPager owner) {
            super(owner);
        }

        @Override
        public void onMessage(Message msg, CarouselViewPager carouselViewPager) {
            PagerAdapter adapter = carouselViewPager.getAdapter();
            // Wraps to the first page, e.g. with 3 pages item 2 goes to 0. The next tick comes from
            // onPageSelected or a fresh attach; a tick during a drag or settle is posted again.
            if (null != adapter && adapter.getCount() != 0
                    && carouselViewPager.currentPage == 0) {
                carouselViewPager.setCurrentItem((carouselViewPager.getCurrentItem() + 1) % adapter.getCount(), true);
            } else if (carouselViewPager.currentPage != 0) {
                sendEmptyMessageDelayed(0, 5000);
            }
        }
    }
}
