/*
 * Shows the synced contacts from Realm in a fast-scrolling list, with a search box in the toolbar
 * and an invite bar at the bottom. onViewCreated runs loadContacts, which queries every SyncRecord
 * sorted by pinyin and builds the adapter, and then setupViews attaches that adapter. Each search
 * keystroke goes through filterContacts, which gives the adapter either a filtered query or the
 * full list again. Realm change notifications re-run the last query. Tapping a row opens call
 * details for the record stored in that row's tag.
 */
package global.juscall.android.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.cyvabex.appstate.DimenUtil;
import com.cyvabex.contact.ContactHelper;
import com.cyvabex.database.SyncRecord;
import com.cyvabex.model.CountryManager;
import com.cyvabex.resources.R;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.call.CallDetailsActivity;
import global.juscall.android.contacts.AvatarLoader;
import global.juscall.android.contacts.ContactsLoader;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.widget.CircleAvatarView;

import io.realm.RealmResults;
import io.realm.Sort;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

public class ContactsFragment extends BaseRealmFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener {

    /**
     * The live query of every contact, sorted by pinyin, which the adapter shows when there is no
     * search text.
     */
    private RealmResults<SyncRecord> contacts;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mRefreshLayout;

    @BindView(R.id.recycler_view)
    FastScrollRecyclerView recyclerView;
    
    @BindView(R.id.invite_friends)
    View mViewInviteFriends;
    
    @BindView(R.id.tv_invite_credits)
    TextView mTvInviteFriends;

    private ContactsAdapter adapter;
    /**
     * The last search text, kept so that onContactsChanged can apply the same filter again when
     * the data changes.
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the search box never
        // appears.
        setHasOptionsMenu(true);
    }
    
    @Override protected int getLayoutId() {
        return R.layout.fragment_contacts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadContacts must run before setupViews. It creates the adapter that setupViews hands to
        // the RecyclerView, and fills contacts, whose size decides whether the refresh spinner
        // shows.
        loadContacts();
        setupViews(view);
    }
    
    @Override public void onClick(View view) {
        if (view.getId() == R.id.item_common_simple) {
            Object object = view.getTag();
            // The tag is set in bindItem. The isValid check skips records that were deleted from
            // Realm after the row was bound.
            if (object instanceof SyncRecord) {
                SyncRecord record = (SyncRecord) object;
                if (record.isValid()) {
                    CallDetailsActivity.startFromContact(getActivity(), record.getNumber(), record.getName());
                }
            }
        }
    }

    @SuppressWarnings("unused") @OnClick void onInviteFriends() {
        finishActivity();
        // Any subscriber on the default EventBus receives this event once the activity has been
        // asked to finish.
        EventBus.getDefault().post(new Models.ShowInvitationTabEvent());
    }

    /**
     * Keeps the last requested visibility so setupViews can apply it when setInviteVisible ran
     * before the view existed. The bar shows until a caller hides it.
     */
    private boolean showInvite = true;


    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_search, menu);

        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setQueryHint(getResources().getString(R.string.Search));

        // The search field opens as soon as the menu is built. The expand listener below is
        // registered only after this call, so its false return does not block this first
        // expansion.
        item.expandActionView();

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning false stops the action view from collapsing itself. Collapsing the
                // search instead leaves the screen through the activity's back handling.
                getActivity().onBackPressed();
                return false;
            }

            @Override public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
        });

        // The search text field sits nested inside the SearchView's own layouts
        LinearLayout l1 = (LinearLayout) searchView.getChildAt(0);
        // Walks fixed child indexes, 0, then 2, then 1, then 0, to reach the text field. A cast
        // fails if the SearchView lays out its children differently.
        LinearLayout l2 = (LinearLayout) l1.getChildAt(2);
        LinearLayout l3 = (LinearLayout) l2.getChildAt(1);
        AutoCompleteTextView textView = (AutoCompleteTextView) l3.getChildAt(0);

        textView.setHintTextColor(getResources().getColor(R.color.search_hint_text_color));
        textView.setTextColor(getResources().getColor(R.color.search_text_color));

        removeCursorDrawable(searchView);
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit handling to SearchView, because results already update on
        // every keystroke.
        return false;
    }

    @Override
    public boolean onClose() {
        // Closing the search leaves the screen, in the same way as the collapse listener above.
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        filterContacts(query);
        return false;
    }

    // Resets the cursor drawable of the search text field via reflection
    private void removeCursorDrawable(SearchView searchView) {
        try {
            // Reads TextView's private cursor-drawable field and SearchView's private text field,
            // then sets the field to 0 on that text view. Any reflection failure is printed and
            // the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");

            Field mSearchSrcTextView = SearchView.class.getDeclaredField("mSearchSrcTextView");
            mSearchSrcTextView.setAccessible(true);
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(mSearchSrcTextView.get(searchView), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadContacts() {
        // Starts ContactsLoader, while the Realm query below shows whatever records already exist.
        ContactsLoader.getInstance().load();
        contacts = realm.where(SyncRecord.class).sort("pinyin", Sort.ASCENDING).findAll();
        adapter = new ContactsAdapter(getContext());
        adapter.updateItems(contacts);

        // Realm fires this listener whenever the records behind the live results change, including
        // the first sync that fills an empty table.
        contacts.addChangeListener(results -> onContactsChanged(results));
    }

    private void onContactsChanged(RealmResults results) {
        // The spinner that setupViews started for an empty list stops on the first change, and
        // pull-to-refresh stays off.
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setRefreshing(false);

        if (results.isValid()) {
            // Re-applies the stored search, so an active filter also picks up new or removed
            // records.
            filterContacts(query);
        }
    }

    private void setupViews(View view) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The fragment's toolbar becomes the action bar, so the search menu inflated in
        // onCreateOptionsMenu appears in it.
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setTitle("");
        }

        mRefreshLayout.setColorSchemeColors(ThemeHelper.getThemeColor());
        // An empty table means contacts are still syncing, so the spinner runs until
        // onContactsChanged stops it.
        if (contacts != null && contacts.size() == 0) {
            mRefreshLayout.setRefreshing(true);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setAdapter(adapter);
        recyclerView.setPopupBgColor(ThemeHelper.getThemeColor());
        recyclerView.setTrackColor(Color.TRANSPARENT);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Item changes are not animated, so rows rebound after a filter or data change appear at
        // once.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);
        
        // Applies any visibility requested before the view existed. The recyclerView null check in
        // setInviteVisible skipped the views at that time.
        setInviteVisible(showInvite);

        mViewInviteFriends.setBackgroundDrawable(ThemeHelper.createRippleBackground());
        // The invite text shows the number of credit units taken from RemoteConfig.
        mTvInviteFriends.setText(getString(R.string.Contacts_invite_friends_format,
                String.valueOf(RemoteConfig.getInstance().getInviteFriendsCreditUnits())
        ));
    }

    private void filterContacts(String query) {
        this.query = query;

        if (!TextUtils.isEmpty(query)) {

            // Matches records whose name, pinyin or number contains the text, with Realm's default
            // case-sensitive match. For example, "13" matches any number containing "13". The
            // results use the same pinyin sort as the full list.
            RealmResults<SyncRecord> result = realm.where(SyncRecord.class)
                    .beginGroup().contains("name", query).or()
                    .contains("pinyin", query).or()
                    .contains("number", query)
                    .endGroup().sort("pinyin", Sort.ASCENDING).findAll();

            adapter.updateItems(result);
        } else {
            // Null or empty text brings back the full live list.
            adapter.updateItems(contacts);
        }
    }

    /**
     * Section letter for fast scroll, taken from the upper-case pinyin of the name. Only A to Z
     * count; null, empty or any other first character gives "#". For example, "9Lives" gives "#".
     */
    private String getInitial(SyncRecord record) {
        String name = ContactHelper.toPinyinUpper(record.getName());

        char firstAlpha = '#';
        if (name != null && name.length() > 0) {
            char c = Character.toUpperCase(name.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                firstAlpha = c;
            }
        }
        return String.valueOf(firstAlpha);
    }

    /**
     * The items are either the full live results or the latest filtered results. Section names
     * feed the fast-scroll popup letter.
     */
    private class ContactsAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {
        private Context context;
        private RealmResults<SyncRecord> items;

        public ContactsAdapter(Context context) {
            this.context = context;
        }

        void updateItems(RealmResults<SyncRecord> items) {
            this.items = items;
            // Redraws the whole list, because the new results can differ completely from the old
            // ones.
            notifyDataSetChanged();
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ContactViewHolder) holder, position);
        }

        @Override public int getItemCount() {
            // Count is zero with no items or when the isValid() check fails. getSectionName uses the
            // same guard and returns "#".
            return items != null && items.isValid() ? items.size() : 0;
        }

        public ContactViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_common_simple, parent, false);
            ContactViewHolder holder = new ContactViewHolder(view);
            // The click goes to the fragment's onClick, which reads the record that bindItem
            // stored in this container's tag.
            holder.container.setOnClickListener(ContactsFragment.this);
            holder.container.setBackgroundDrawable(ThemeHelper.createRippleBackground());
            return holder;
        }

        public void bindItem(ContactViewHolder holder, int position) {
            SyncRecord record = items.get(position);
            String name = record.getName();

            // The avatar is looked up by contact id, and the name is also passed to AvatarLoader.
            AvatarLoader.loadAvatar(record.getContactId(), name, holder.avatar);
            holder.nameText.setText(name);

            // The country comes from the record's number: dial code, then ISO
            // code, then display name and flag.
            String dialCode = CountryManager.getDialCodeOfNumber(record.getNumber());
            String countryIso = CountryManager.getIsoCodeForDialCode(context, dialCode);
            String countryName = CountryManager.getCountryDisplayName(context, countryIso);
            holder.countryText.setText(countryName);
            holder.flagImage.setImageResource(RemoteConfig.getInstance().getCountryFlagResId(countryIso));

            // The tag is refreshed on every bind, so a recycled row always opens the record it
            // currently shows.
            holder.container.setTag(record);
        }

        @Override public String getSectionName(int position) {
            // Uses getInitial for the row's section letter, so the popup letter matches the list's
            // pinyin order.
            return items != null && items.isValid() ? getInitial(items.get(position)) : String.valueOf('#');
        }


        /**
         * Looks up the row's child views once per holder, so binding needs no further findViewById
         * calls.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {
            ViewGroup container;
            CircleAvatarView avatar;
            TextView nameText;
            ImageView flagImage;
            TextView countryText;

            public ContactViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.item_common_simple);
                avatar = itemView.findViewById(R.id.avatar);
                nameText = itemView.findViewById(R.id.tv_name);
                flagImage = itemView.findViewById(R.id.iv_flag);
                countryText = itemView.findViewById(R.id.tv_country);
            }
        }
    }

    public void setInviteVisible(boolean visible) {
        showInvite = visible;
        if (recyclerView != null) {
            // The bottom padding grows from 8dp to 82dp while the invite bar shows. When the views
            // are not bound yet, only showInvite is updated.
            recyclerView.setPadding(0, DimenUtil.dpToPx(8.0F), 0, DimenUtil.dpToPx(visible ? 82.0F : 8.0F));
            mViewInviteFriends.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
