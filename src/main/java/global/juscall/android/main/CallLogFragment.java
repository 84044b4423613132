/*
 * Shows the call history stored in Realm, newest first and grouped by account id into Today,
 * Yesterday and Older sections, along with the credit balance, a credits popup and shortcuts to
 * contacts and the dialpad. onViewCreated queries the logs and builds the adapter before
 * setupViews attaches it. After that, a Realm change listener calls the adapter's refresh, which
 * regroups the logs and recomputes the header positions that getItemViewType and onBindViewHolder
 * rely on. Tapping a row starts the call flow, and a long press opens a menu for details or
 * deletion with Snackbar undo. EventBus events update the credit count and the lottery layout
 * while the view exists.
 */
package global.juscall.android.main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.DimenUtil;
import com.cyvabex.call.CallAttemptLimiter;
import com.cyvabex.calllog.CallLogFormatter;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.contact.ContactHelper;
import com.cyvabex.contact.ContactInfo;
import com.cyvabex.database.CallLog;
import com.cyvabex.model.CountryManager;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.theme.BackgroundUtil;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.MyCreditsActivity;
import global.juscall.android.call.CallDetailsActivity;
import global.juscall.android.contacts.AvatarLoader;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.widget.CircleAvatarView;
import global.juscall.android.widget.LuckyGuyLayout;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallLogFragment extends BaseRealmFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Indexed 0, 1 and 2 by onBindViewHolder to match the today, yesterday and older header rows.
     */
    private static final int[] SECTION_TITLES = {
            R.string.Today,
            R.string.Yesterday,
            R.string.Older
    };

    /**
     * These fields are filled by CallLogFragment_ViewBinding, which also routes clicks on
     * tv_credits to showWindow.
     */
    @BindView(R.id.tv_credits)
    TextView mCredits;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.tv_search_contacts)
    TextView mTvSearchContacts;
    @BindView(R.id.iv_dialpad)
    ImageView mIvDialpad;

    @BindView(R.id.layout_lucky_guy)
    LuckyGuyLayout luckyGuyLayout;


    /**
     * Live, timestamp-descending results; the adapter reads them, and the delete path removes
     * records by their index in them.
     */
    private RealmResults<CallLog> callLogs;
    private CallLogAdapter adapter;
    /**
     * Remembered so setupViews can apply an inset requested before the RecyclerView was bound.
     */
    private boolean bottomInset = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_call_log;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Must run before setupViews, which hands the adapter to the RecyclerView; the EventBus
        // registration is paired with the unregister in onDestroyView.
        loadCallLogs();
        setupViews();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the rows on return, so the contact names and avatars looked up in
        // onBindViewHolder reflect changes made meanwhile.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(final View v) {
        // For user type "2", only a dialog is shown and no call is attempted.
        if(TextUtils.equals("2", CreditManager.getUserType())){
            CreditManager.showFakeUserDialog(getContext());
            return ;
        }
        // The row's tag is the CallLogGroup set in onBindViewHolder; its first log is the newest
        // one for that account.
        final CallLog log = ((CallLogGroup) v.getTag()).first();
        if (log != null) {
            // Checked before the options are offered, so a limited user sees the too-many-attempts
            // dialog instead.
            if(CallAttemptLimiter.isLimitReached(getActivity())) {
                CallAttemptLimiter.showTooManyAttemptsDialog(getActivity());
                return;
            }
            // The first callback starts the call through the permission helper; the second posts
            // ShowCreditsTabEvent to ask for the credits tab.
            CreditManager.showCallOptions(getActivity(), log.getAccountId(), v1 -> startCallForLog(log,v1), v1 -> postCreditsEvent(v1));
        }
    }

    private void startCallForLog(CallLog log,View v){
        CallLogPermissionHelper.requestRecordAudioThenCall(this, log);
    }

    private static void postCreditsEvent(View view) {
        EventBus.getDefault().post(new Models.ShowCreditsTabEvent());
    }


    @Override
    public boolean onLongClick(final View v) {
        CallLogGroup log = (CallLogGroup) v.getTag();
        if (log != null) {
            showItemMenu(log);
        }
        return true;
    }

    void callNumber(CallLog log) {
        // Builds the callee URI from the log's account id, then opens the call UI with the display
        // name resolved against this fragment's Realm and the source label "CallLog".
        String number = MtcUser.Mtc_UserFormUri(1, log.getAccountId());
        AccountHelper.openCallUi(getContext(), number, CallLogFormatter.getLogDisplayName(realm, log), false, "CallLog");
    }

    void showContacts() {
        ContactsActivity.start(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go on to CallLogPermissionHelper, which is handed this fragment in
        // startCallForLog and searchContacts.
        CallLogPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnClick
    void searchContacts(){
        CallLogPermissionHelper.requestContactsThenShow(this);
        EventLogger.logEvent("contactsClick");
    }

    @OnClick
    void startDialpadActivity(){
        DialpadActivity.start(getActivity());
        EventLogger.logEvent("dialpadClick");
    }

    @OnClick
    void showWindow(View v){
        showCreditsWindow(v);
    }

    /**
     * The popup is 160 by 120 dp, converted to pixels with the screen density (at density 2.0 that
     * is 320 by 240 px), and it is shifted 68 dp left of the anchor.
     */
    private void showCreditsWindow(View anchorView){
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_get_credits_window, null);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                (int) (160 * AppUtils.getScreenDensity(getActivity())), (int) (120 * AppUtils.getScreenDensity(getActivity())),true);

        // The transparent background, together with the outside-touchable and focusable settings,
        // lets a tap outside close the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(anchorView,-(int) (68 * AppUtils.getScreenDensity(getActivity())),0);

        View rl_item = contentView.findViewById(R.id.rl_item);
        ImageView iv_flag = (ImageView) contentView.findViewById(R.id.iv_flag);
        View tv_get_credits = contentView.findViewById(R.id.tv_get_credits);
        TextView tv_country_iso = (TextView) contentView.findViewById(R.id.tv_country_iso);
        TextView tv_minutes = (TextView) contentView.findViewById(R.id.tv_minutes);
        // Tapping the row closes the popup and opens MyCreditsActivity; the get-credits button
        // closes it and posts ShowCreditsTabEvent instead.
        rl_item.setOnClickListener(v->openCredits(popupWindow,v));

        rl_item.setBackgroundDrawable(ThemeHelper.createRippleBackground());
        tv_get_credits.setOnClickListener(v->dismissWindow(popupWindow,v));
        tv_get_credits.setBackgroundDrawable(ThemeHelper.createRaisedButtonBackground(Color.parseColor("#FFB122")));

        // The newest log's number decides the country and the free-call count shown; with no logs,
        // a fixed fallback number and ISO code are used, and that number is also passed to
        // getFreeCallCount.
        String number = !callLogs.isEmpty() ? callLogs.first().getAccountId() : "+911122223333";
        String countryIso = !callLogs.isEmpty()? CountryManager.getIsoCodeForDialCode(getActivity(),
                CountryManager.getDialCodeOfNumber(number)): "IN";
        String minutes = String.valueOf(CreditManager.getFreeCallCount(getActivity(),number));
        // The count is inserted into the Purchase_minute_format string resource.
        minutes = getString(R.string.Purchase_minute_format, minutes);

        iv_flag.setImageResource(RemoteConfig.getInstance().getCountryFlagResId(countryIso));
        tv_country_iso.setText(countryIso);
        tv_minutes.setText(minutes);

    }

    private void openCredits(PopupWindow popupWindow,View v){
        popupWindow.dismiss();
        MyCreditsActivity.start(getActivity());
    }

    private static void dismissWindow(PopupWindow popupWindow, View v){
        popupWindow.dismiss();
        EventBus.getDefault().post(new Models.ShowCreditsTabEvent());
    }

    private void loadCallLogs() {
        // Sorted newest first, which refresh relies on so that each group's first log is its
        // latest call.
        callLogs = realm.where(CallLog.class).sort("timestamp", Sort.DESCENDING).findAll();
        // The adapter builds its sections from these results right away; the change listener added
        // next rebuilds them on every Realm change, including the deletes and restores made in
        // this fragment.
        adapter = new CallLogAdapter(getActivity(), callLogs);
        //noinspection ConstantConditions
        callLogs.addChangeListener((results) -> onCallLogsChanged(results));
    }

    private void onCallLogsChanged(RealmResults callLogs) {
        adapter.refresh();
    }

    private void setupViews() {
        luckyGuyLayout.setActivity(requireActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Re-applies any inset that was set before the view existed.
        setBottomInset(bottomInset);
        // The balance set here is updated again by onCreditsRefreshedEvent.
        mCredits.setText(String.valueOf(CreditManager.getCreditCount()));
        mIvDialpad.setBackgroundDrawable(ThemeHelper.createRippleBackgroundNoColor());
        BackgroundUtil.applyThemeBackgroundAlpha(mTvSearchContacts, Color.parseColor("#FFDADADA"), 0.5f);
    }

    /**
     * Delivered on the main thread because these handlers touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreditsRefreshedEvent(Models.CreditsRefreshedEvent event) {
        mCredits.setText(String.valueOf(CreditManager.getCreditCount()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetLotteryCreditsDoneEvent(Models.LotteryCreditsDoneEvent event) {
        luckyGuyLayout.getLotteryCreditsDone();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLotteryResultEvent(Models.LotteryResultEvent event) {
        luckyGuyLayout.setLotteryResult(
                event.credits,
                event.isWinner,
                event.lotteryName,
                event.awardCredits,
                event.adShown);
    }

    /**
     * Can be called before the view is created: the flag is stored, and setupViews applies it
     * later. Top padding is 8 dp; bottom padding is 82 dp with the inset and 8 dp without.
     */
    public void setBottomInset(boolean bottomInset) {
        this.bottomInset = bottomInset;
        if (recyclerView != null) {
            int padding = DimenUtil.dpToPx(8.0F);
            int paddingBottom = bottomInset ? DimenUtil.dpToPx(82.0F) : padding;
            recyclerView.setPadding(0, padding, 0, paddingBottom);
        }
    }

    /**
     * The item index chosen here is dispatched in handleMenuAction: 0 opens call details and 1
     * deletes the group.
     */
    private void showItemMenu(CallLogGroup log) {
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(log.first().getName())
                .setItems(R.array.call_log_dialog_items,
                        ((dialog, which) -> onItemMenuClick(log, dialog, which)))
                .show();
    }

    private void onItemMenuClick(CallLogGroup log, DialogInterface dialog, int which) {
        handleMenuAction(which, log);
    }

    private void handleMenuAction(int which, CallLogGroup log) {
        // Any other index falls through without action.
        switch (which) {
            case 0:
                CallLog callLog = log.first();
                if (callLog != null) {
                    String accountId = callLog.getAccountId();
                    String accountType = callLog.getAccountType();
                    // The details URI is built from both the account type and the id of the
                    // group's newest log.
                    String callUri = MtcUser.Mtc_UserFormUriX(accountType, accountId);
                    CallDetailsActivity.startFromCall(getActivity(), callUri);
                }
                break;
            case 1:
                confirmDelete(log);
        }
    }

    /**
     * The logs are already deleted by deleteGroup. The Snackbar only offers undo from the detached
     * copies.
     */
    private void confirmDelete(CallLogGroup toDelete) {
        final CallLogGroup saved = deleteGroup(toDelete);

        // The Snackbar anchors to the activity's coordinator_layout rather than to a view of this
        // fragment.
        View layout = getActivity().findViewById(R.id.coordinator_layout);
        Snackbar
                .make(layout, R.string.Deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.Undo, (v) -> onUndoClicked(saved, v))
                .setActionTextColor(getResources().getColor(R.color.theme_default_primary))
                .show();
    }

    private void onUndoClicked(CallLogGroup callLogGroup, View v) {
        restoreCallLogs(callLogGroup);
    }

    /**
     * Returns a detached copy for undo. The copy has to be taken before the delete so the data
     * outlives the removed records.
     */
    private CallLogGroup deleteGroup(CallLogGroup group) {
        CallLogGroup copy = new CallLogGroup(group);
        // executeTransaction runs synchronously; after it commits, the change listener from
        // loadCallLogs rebuilds the adapter without the deleted rows.
        realm.executeTransaction((realmRealm) -> deleteLogs(group, realmRealm));
        return copy;
    }

    private void deleteLogs(CallLogGroup group, Realm realm) {
        // Each log is found by its index in the live callLogs results and deleted through them, so
        // every log in the group must still be in those results.
        for (CallLog callLog : group.logs) {
            //noinspection ConstantConditions
            callLogs.deleteFromRealm(callLogs.indexOf(callLog));
        }
    }

    private void restoreCallLogs(CallLogGroup group) {
        realm.executeTransaction((realmRealm) -> restoreLogsInRealm(group, realmRealm));
    }

    private static void restoreLogsInRealm(CallLogGroup group, Realm realm) {
        for (CallLog callLog : group.logs) {
            // A record whose id is already present is skipped, so a restore never duplicates an
            // existing log.
            CallLog oldCallLog = realm.where(CallLog.class).equalTo("id", callLog.getRecordId()).findFirst();
            if (oldCallLog != null) continue;
            // copyToRealm writes the detached copy back as a managed object.
            realm.copyToRealm(callLog);
        }
    }

    /**
     * Collects all logs of one account id; refresh adds them in timestamp-descending order, so the
     * first is the newest.
     */
    private static class CallLogGroup {

        final ArrayList<CallLog> logs = new ArrayList<>();

        CallLogGroup() {
        }

        /**
         * Builds a new CallLog from each log; deleteGroup keeps this group as the undo data.
         */
        CallLogGroup(CallLogGroup rhs) {
            for (CallLog log : rhs.logs) {
                this.logs.add(new CallLog(log));
            }
        }

        /**
         * Throws NoSuchElementException on an empty group; groups built by refresh always get a
         * log right after they are created.
         */
        CallLog first() {
            return logs.iterator().next();
        }

        void add(CallLog log) {
            logs.add(log);
        }

    }

    /**
     * Lays the rows out as a flat list: each non-empty section contributes a header row followed
     * by one row per group, and an all-empty list shows a single no-data row.
     */
    private class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {

        private final Context context;
        private final RealmResults<CallLog> realmResults;
        private List<CallLogGroup> todayLogs = new ArrayList<>();
        private List<CallLogGroup> yesterdayLogs = new ArrayList<>();
        private List<CallLogGroup> olderLogs = new ArrayList<>();
        /**
         * A section with no groups takes no rows, so its header position equals the next
         * section's.
         */
        private int todayHeaderPos, yesterdayHeaderPos, olderHeaderPos;
        private int totalCount;


        CallLogAdapter(Context context, RealmResults<CallLog> realmResults) {
            this.context = context;
            this.realmResults = realmResults;
            refresh();
        }

        /**
         * Runs on construction and on every Realm change.
         */
        public void refresh() {
            todayLogs.clear();
            yesterdayLogs.clear();
            olderLogs.clear();

            HashMap<String, CallLogGroup> idCallLog = new HashMap<>();
            CallLogGroup group = null;
            // A log joins its account's existing group; otherwise a new group goes into this log's
            // section, and given the descending sort, that log is the newest for the account.
            for (CallLog cl : realmResults) {
                if (idCallLog.containsKey(cl.getAccountId())) {
                    group = idCallLog.get(cl.getAccountId());
                } else {
                    group = new CallLogGroup();
                    if (isToday(cl)){
                        todayLogs.add(group);
                    } else if(isYesterday(cl)){
                        yesterdayLogs.add(group);
                    } else {
                        olderLogs.add(group);
                    }
                }
                group.add(cl);
                idCallLog.put(cl.getAccountId(), group);
            }
            todayHeaderPos = 0;
            // Example with 2 today groups, 0 yesterday and 3 older: todayHeaderPos 0,
            // yesterdayHeaderPos 0+2+1=3, olderHeaderPos 3+0+0=3 and totalCount 3+3+1=7. Rows 1
            // and 2 are today groups, row 3 is the Older header and rows 4 to 6 are older groups.
            yesterdayHeaderPos = todayHeaderPos + todayLogs.size() + (todayLogs.size()>0?1:0);
            olderHeaderPos = yesterdayHeaderPos + yesterdayLogs.size() + (yesterdayLogs.size()>0?1:0);
            totalCount = olderHeaderPos + olderLogs.size() + (olderLogs.size()>0?1:0);
            notifyDataSetChanged();
        }

        @Override
        public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is a section header, 1 a call row and 2 the no-data row, matching
            // getItemViewType.
            int layoutId = 0;
            switch (viewType) {
                case 0:
                    layoutId = R.layout.item_call_log_type;
                    break;
                case 1:
                    layoutId = R.layout.item_call_log;
                    break;
                case 2:
                    layoutId = R.layout.item_call_log_no_data;
                    break;
            }

            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            // Only call rows get the fragment's click and long-click handlers, which read the
            // group stored in the row tag.
            if (viewType == 1) {
                view.setOnClickListener(CallLogFragment.this);
                view.setOnLongClickListener(CallLogFragment.this);
            }
            return new CallLogViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(CallLogViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                // An empty section shares its header position with the next one, so the size
                // checks pick the title of a section that has rows. In the refresh example,
                // position 3 matches the yesterday position, but yesterday is empty, so it shows
                // Older.
                if (position == todayHeaderPos && todayLogs.size() != 0) {
                    holder.typeText.setText(SECTION_TITLES[0]);
                } else if (position == yesterdayHeaderPos && yesterdayLogs.size() != 0) {
                    holder.typeText.setText(SECTION_TITLES[1]);
                } else if (position == olderHeaderPos) {
                    holder.typeText.setText(SECTION_TITLES[2]);
                }
            } else if (viewType == 1) {
                CallLogGroup log = null;
                // The index is the offset past the header: with olderHeaderPos 3, position 5 maps
                // to olderLogs.get(1).
                if (position > olderHeaderPos) {
                    log = olderLogs.get(position - olderHeaderPos - 1);
                } else if (position > yesterdayHeaderPos) {
                    log = yesterdayLogs.get(position - yesterdayHeaderPos - 1);
                } else {
                    log = todayLogs.get(position - todayHeaderPos - 1);
                }
                holder.itemView.setTag(log);
                CallLog callLog = log.first();
                String date = CallLogFormatter.formatDate(callLog.getTimestamp());
                String time = CallLogFormatter.formatTime(callLog.getTimestamp());
                // Today and yesterday rows show only the time; older rows show the date.
                date = position <= olderHeaderPos ? time : date;
                holder.dateText.setText(date);

                holder.cardView.setBackgroundDrawable(ThemeHelper.createVerifyHelpButtonBackground());
                holder.nameText.setText(callLog.getName());
                holder.timeText.setText(CallLogFormatter.getStatusText(callLog));
                // Looks up a device contact for the account id on every bind; when none is found,
                // the avatar falls back to the name.
                ContactInfo contactInfo = ContactHelper.findContact(context, callLog.getAccountId());
                if(contactInfo != null){
                    AvatarLoader.loadAvatar(contactInfo.getId(), callLog.getName(), holder.avatarView);
                }else {
                    holder.avatarView.setAvatarBitmap(null);
                    holder.avatarView.setName(callLog.getName());
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports one row when there are no logs, so the no-data view is shown.
            return totalCount == 0 ? 1 : totalCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (totalCount == 0) {
                return 2;
            }
            // Checked after the empty case, because with totalCount 0 all three header positions
            // are 0.
            if (position == todayHeaderPos || position == yesterdayHeaderPos || position == olderHeaderPos) {
                return 0;
            }
            return 1;
        }

        private boolean isToday(CallLog callLog) {
            return DateUtils.isToday(callLog.getTimestamp());
        }

        /**
         * Moves a calendar one day back from now and compares its year, month and day with the
         * log's, so Calendar handles month and year boundaries.
         */
        private boolean isYesterday(CallLog callLog) {
            Calendar before = Calendar.getInstance();
            Calendar after = Calendar.getInstance();
            after.setTimeInMillis(callLog.getTimestamp());
            before.add(Calendar.DAY_OF_MONTH, -1);
            return before.get(Calendar.YEAR) == after.get(Calendar.YEAR)
                    && before.get(Calendar.MONTH) == after.get(Calendar.MONTH)
                    && before.get(Calendar.DAY_OF_MONTH) == after.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Looks up only the views of its own view type; the other fields stay null, and the no-data
     * type looks up none.
     */
    private static class CallLogViewHolder extends RecyclerView.ViewHolder {
        private TextView typeText;
        private CircleAvatarView avatarView;
        private TextView dateText;
        private TextView nameText;
        private TextView timeText;
        private View cardView;

        public CallLogViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 0:
                    typeText = (TextView) itemView.findViewById(R.id.call_log_type_text);
                    break;
                case 1:
                    avatarView = (CircleAvatarView) itemView.findViewById(R.id.call_log_item_thumb);
                    dateText = (TextView) itemView.findViewById(R.id.call_log_item_date);
                    nameText = (TextView) itemView.findViewById(R.id.call_log_item_name);
                    timeText = (TextView) itemView.findViewById(R.id.call_log_item_time);
                    cardView = itemView.findViewById(R.id.call_log_item_card_inner);
                    break;
            }
        }
    }
}
