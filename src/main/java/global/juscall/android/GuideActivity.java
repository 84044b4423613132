/*
 * Onboarding pager with two inflated pages and a page indicator. The close icon and the "start
 * now" button on the second page both open the app's launch action and finish the guide. onCreate
 * records in shared preferences that the guide was shown, and isGuideShown reads that flag. The
 * flag is written when the screen is created, not when the user finishes the guide.
 */
package global.juscall.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.res.R;
import com.cyvabex.login.BaseLaunchActivity;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.CirclePageIndicator;

import java.util.List;

public class GuideActivity extends BaseTapJoySessionActivity {

    public static String ACTION_GUIDE = "com.juphoon.cyvabex.action.GUIDE";

    @BindView(R.id.close) ImageView mIvClose;
    @BindView(R.id.viewPager) ViewPager mViewPager;
    @BindView(R.id.pager_indicator) CirclePageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Binding has to happen before setupPages, which uses mIvClose, mViewPager and mIndicator.
        ButterKnife.bind(this);
        setImmersiveUi();
        setupPages();
        // Written at creation, so leaving the guide by any route still counts as shown.
        markGuideShown();
    }

    @OnClick void onClose() {
        launchMain();
    }

    private void setupPages() {
        mIvClose.setBackgroundDrawable(ThemeHelper.createRippleBackground());
        List<View> views = new java.util.ArrayList<>();
        // Inflated without a parent. The adapter adds and removes these same instances in the
        // pager itself.
        views.add(LayoutInflater.from(this).inflate(R.layout.view_guide_one, null));
        View view = LayoutInflater.from(this).inflate(R.layout.view_guide_two, null);
        Button btnStart = (Button) view.findViewById(R.id.btn_start_now);
        btnStart.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        btnStart.setOnClickListener(this::onStartNowClick);
        views.add(view);
        // An offscreen limit of 2 keeps both pages attached while the user swipes.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new GuidePagerAdapter(views));
        mIndicator.setViewPager(mViewPager);
    }

    private void onStartNowClick(View v) {
        launchMain();
    }

    private void launchMain() {
        // The implicit launch action is limited to this package. CLEAR_TOP, plus finish(), means
        // the guide is not left in the back stack.
        Intent intent = new Intent(BaseLaunchActivity.launchAction);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The same string is used as both the preferences file name and the boolean key.
     */
    private static final String PREFS_KEY = "key_ever_showed_guide_activity";

    /**
     * Returns false until markGuideShown has run at least once on this device.
     */
    public static boolean isGuideShown(Context context) {
        return context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).getBoolean(PREFS_KEY, false);
    }

    private void markGuideShown() {
        getSharedPreferences(PREFS_KEY, MODE_PRIVATE).edit().putBoolean(PREFS_KEY, true).apply();
    }

    /**
     * Serves prebuilt views. instantiateItem returns the view itself as the page key, so
     * isViewFromObject can compare by identity.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private List<View> views = new java.util.ArrayList<>();

        GuidePagerAdapter(List<View> views) {
            // The passed list replaces the empty list from the field initializer.
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
