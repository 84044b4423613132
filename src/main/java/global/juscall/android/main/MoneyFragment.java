/*
 * Builds the money tab: account and settings buttons, a credit balance area and a menu list. The
 * balance is read from CreditManager when the view is created and again on each
 * CreditsRefreshedEvent. The menu is rebuilt on CodeInviterRefreshedEvent, because the
 * referral-code entry shows only while no inviter is known. The EventBus registration spans
 * onCreateView to onDestroyView, so subscribers run only while the views exist. Tapping the invite
 * entry posts ShowInvitationTabEvent after 300 ms, and tapping any other entry starts its
 * activity. setExtraBottomPadding may be called before the view exists, in which case the value is
 * stored and applied in onCreateView.
 */
package global.juscall.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyvabex.app.JApplication;
import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.DimenUtil;
import com.cyvabex.res.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.AccountActivity;
import com.cyvabex.settings.FeedbackActivity;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.MyCreditsActivity;
import global.juscall.android.PromotionCodeActivity;
import global.juscall.android.purchase.BuyCreditActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.settings.SettingsActivity;
import global.juscall.android.util.RemoteConfig;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoneyFragment extends Fragment implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    private TextView creditBalanceView;
    private RecyclerView recyclerView;
    private MoneyListAdapter adapter;
    /**
     * Kept so padding requested before the view exists, or across a view rebuild, can be applied
     * to the new list.
     */
    private boolean extraBottomPadding = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money, container, false);
        // Registered here and unregistered in onDestroyView. The subscribers use creditBalanceView and
        // adapter, which initViews assigns.
        EventBus.getDefault().register(this);

        initViews(view);
        // Replays the stored padding onto the list just created by initViews.
        setExtraBottomPadding(extraBottomPadding);

        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The balance area only gets this listener when the build is not freecall, so the
        // view_credits branch is reached only then.
        int id = view.getId();
        if (id == R.id.iv_account) {
            startActivity(new Intent(getActivity(), AccountActivity.class));

        } else if (id == R.id.iv_settings) {
            SettingsActivity.start(getActivity());

        } else if(id == R.id.view_credits){
            BuyCreditActivity.launch(getActivity());
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Items are either InviteItem or ActivityItem. An invite tap opens nothing here and only
        // schedules the switch to the invitation tab.
        MoneyItem item = java.util.Objects.requireNonNull((MoneyItem) adapter.getItem(position));

        if(item instanceof InviteItem) {
            // Post the tab switch after a short delay
            MtcDelegate.handler.postDelayed(() -> postShowInvitationTab(), 300L);

        } else if (item instanceof ActivityItem) {
            // Starts the activity class stored on the item, using the host activity as the
            // context.
            startActivity(new Intent(getActivity(), ((ActivityItem) item).targetActivity));
        }
    }

    private static void postShowInvitationTab() {
        EventBus.getDefault().post(new Models.ShowInvitationTabEvent());
    }

    private void initViews(View view) {
        ImageView accountView = (ImageView)view.findViewById(R.id.iv_account);
        ImageView settingsView = (ImageView)view.findViewById(R.id.iv_settings);
        ViewGroup creditLayout = (ViewGroup)view.findViewById(R.id.view_credits);
        creditBalanceView = (TextView)view.findViewById(R.id.tv_balance);

        accountView.setOnClickListener(this);
        settingsView.setOnClickListener(this);

        accountView.setBackground(ThemeHelper.createRippleBackground());
        settingsView.setBackground(ThemeHelper.createRippleBackground());

        // In freecall builds the balance area is not clickable, and the refill label is made
        // invisible while keeping its space in the layout.
        if(!JApplication.isFreecall()) {
            creditLayout.setOnClickListener(this);
            creditLayout.setBackground(ThemeHelper.createRippleBackground());

        }else{
            view.findViewById(R.id.tv_refill).setVisibility(View.INVISIBLE);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Built for the inviter known now: the balance answer may have come before this view.
        // CodeInviterRefreshedEvent rebuilds the list when a later answer changes it.
        adapter = new MoneyListAdapter(buildMenuItems());
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Shows the current balance at once, without waiting for the next refresh event.
        creditBalanceView.setText(String.valueOf(CreditManager.getCreditCount()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreditsRefreshedEvent(Models.CreditsRefreshedEvent event) {
        creditBalanceView.setText(String.valueOf(CreditManager.getCreditCount()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCodeInviterRefreshedEvent(Models.CodeInviterRefreshedEvent event) {
        // Replaces the whole list, so the referral-code entry appears or disappears as the inviter
        // changes.
        adapter.setNewData(buildMenuItems());
    }

    private List<MoneyItem> buildMenuItems() {
        // TextUtils.isEmpty treats null as empty. A known inviter gives three entries without the
        // referral code; otherwise there are four, with the referral code second.
        if (!TextUtils.isEmpty(CreditManager.getInviter())) {
            return java.util.Arrays.asList(
                    new InviteItem(R.string.Invite_friends, InvitationFragment.class),
                    new ActivityItem(R.string.Pricing, MyCreditsActivity.class),
                    new ActivityItem(R.string.Support, FeedbackActivity.class)
            );

        } else {
            return java.util.Arrays.asList(
                    new InviteItem(R.string.Invite_friends, InvitationFragment.class),
                    new ActivityItem(R.string.Enter_referral_code, PromotionCodeActivity.class),
                    new ActivityItem(R.string.Pricing, MyCreditsActivity.class),
                    new ActivityItem(R.string.Support, FeedbackActivity.class)
            );
        }
    }
    
    /**
     * Each row is bound through bindItem, and each new view holder gets its own ripple background
     * when it is created.
     */
    private class MoneyListAdapter extends BaseQuickAdapter<MoneyItem, BaseViewHolder> {
        @Override
        protected void convert(BaseViewHolder helper, MoneyItem item) {
            bindItem(helper, item);
        }

        MoneyListAdapter(List<MoneyItem> data) {
            super(R.layout.item_money_list, data);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = super.onCreateViewHolder(parent, viewType);
            ViewCompat.setBackground(holder.itemView, ThemeHelper.createRippleBackground());
            return holder;
        }

        protected void bindItem(BaseViewHolder helper, MoneyItem item) {
            // Invite rows are recognised by their title resource, not by their item class. They
            // show the bonus text and hide the iv_back image, and every other row does the
            // reverse.
            boolean invite = item.titleRes == R.string.Invite_friends;
            // The bonus text is set on every row but is visible only on the invite row; it fills
            // Bonus_format with the invite credit units from RemoteConfig.
            helper.setText(R.id.tv_title, item.titleRes)
                    .setText(R.id.tv_invite_credits, getString(R.string.Bonus_format, String.valueOf(RemoteConfig.getInstance().getInviteFriendsCreditUnits())))
                    .setVisible(R.id.tv_invite_credits, invite)
                    .setVisible(R.id.iv_back, !invite);
        }
    }

    private class MoneyItem {
        int titleRes;
    }

    private class InviteItem extends MoneyItem {
        Class<? extends BaseRealmFragment> targetFragment;
        public InviteItem(int titleResId, Class<? extends BaseRealmFragment> targetFragment) {
            this.titleRes = titleResId;
            this.targetFragment = targetFragment;
        }
    }

    private class ActivityItem extends MoneyItem {
        Class<? extends BaseActionBarActivity> targetActivity;
        public ActivityItem(int titleResId, Class<? extends BaseActionBarActivity> targetActivity) {
            this.titleRes = titleResId;
            this.targetActivity = targetActivity;
        }
    }

    /**
     * The top padding is always 8 dp, and the bottom padding is 82 dp when the flag is set and 8
     * dp otherwise.
     */
    public void setExtraBottomPadding(boolean extraBottomPadding) {
        this.extraBottomPadding = extraBottomPadding;
        // The list is null before onCreateView, in which case the value is only stored.
        if (recyclerView != null) {
            recyclerView.setPadding(0, DimenUtil.dpToPx(8.0F), 0,
                    extraBottomPadding ? DimenUtil.dpToPx(82.0F) : DimenUtil.dpToPx(8.0F));
        }
    }
}
