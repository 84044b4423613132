/*
 * Builds the discover banner, a ViewPager whose pages are ad views. Each ad view adds itself to
 * the adapter when its ad renders and removes itself when loading fails. The adapter reports each
 * change in page count, and createView uses that to show the page indicator only when there is
 * more than one page. A Google ad view is always requested, and a Facebook one only when remote
 * config allows it.
 */
package com.cyvabex.ads;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.ui.R;
import com.cyvabex.widget.CirclePageIndicator;

import global.juscall.android.util.RemoteConfig;

import java.util.List;

public class DiscoverBannerFactory {
    public static class BannerPagerAdapter extends PagerAdapter {
        private List<View> views = new java.util.ArrayList<>();

        BannerPagerAdapter(Context context) {
        }

        /**
         * Duplicates are ignored, so an ad view that re-renders on refresh stays a single page.
         * The count listener fires only when the list really changes.
         */
        public void addView(View view) {
            if (!views.contains(view)) {
                views.add(view);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onCountChanged(views.size());
                }
            }
        }

        public void removeView(View view) {
            if (views.remove(view)) {
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onCountChanged(views.size());
                }
            }
        }

        interface CountListener {
            void onCountChanged(int count);
        }

        private CountListener listener;

        public void setListener(CountListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Returning POSITION_NONE for a view no longer in the list makes the ViewPager destroy
         * that page after notifyDataSetChanged. Pages still present keep the default from super.
         */
        @Override public int getItemPosition(Object object) {
            if (views.indexOf(object) == -1) {
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }
    }

    private static void updateIndicatorVisibility(CirclePageIndicator indicator, int itemCount) {
        // For example, one loaded ad gives a count of 1 and hides the indicator; both ads give 2
        // and show it.
        indicator.setVisibility(itemCount > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public View createView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.discover_banner_global, null, false);
        ViewPager viewPager = root.findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new BannerPagerAdapter(context));

        CirclePageIndicator indicator = root.findViewById(R.id.pageIndicator);
        indicator.setViewPager(viewPager);
        // Hidden from the start because the adapter is empty until an ad loads.
        indicator.setVisibility(View.INVISIBLE);
        ((BannerPagerAdapter) viewPager.getAdapter()).setListener(itemCount -> updateIndicatorVisibility(indicator, itemCount));

        // Passing false means the first successful render schedules no refresh; the ad view's own
        // attach handling schedules it instead.
        new GoogleBannerAdView(context, (BannerPagerAdapter) viewPager.getAdapter()).loadAd(false);
        if (RemoteConfig.getInstance().isFacebookAdShown()) {
            new FacebookBannerAdView(context, (BannerPagerAdapter) viewPager.getAdapter()).loadAd(false);
        }


        return root;
    }
}
