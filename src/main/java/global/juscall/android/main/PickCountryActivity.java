/*
 * Lets the user pick a country from a searchable list with pinned section headers and returns its
 * dial code and country to the caller. setupSearchView places a search field in the toolbar. Each
 * text change filters the adapter and turns fast scroll on only for an empty query. A tap on a row
 * goes through onSelected, which sets the result and finishes. Back and the home button both just
 * finish, so the caller gets no OK result.
 */
package global.juscall.android.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.DeviceHelper;
import com.cyvabex.model.CountryManager;
import com.cyvabex.res.R;
import com.cyvabex.widget.PinnedHeaderListView;

import java.lang.reflect.Field;

@SuppressWarnings("deprecation")
public class PickCountryActivity extends BaseTapJoySessionActivity implements SearchView.OnQueryTextListener {

    private PinnedHeaderListView countryList;
    private CountryCodeAdapter   countryAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.countrycode);

        setupSearchView();

        countryList = (PinnedHeaderListView) findViewById(R.id.lst_countrycode);
        countryAdapter = new CountryCodeAdapter(this);
        countryList.setAdapter(countryAdapter);
        // The adapter also receives the list's scroll events.
        countryList.setOnScrollListener(countryAdapter);
        countryList.setDividerHeight(0);
        countryList.setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countryAdapter != null) {
            countryAdapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed, which finishes without setting a result.
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onQueryTextChange(String newText) {
        // After onDestroy the adapter is null and the change is left unhandled.
        if (countryAdapter != null) {
            countryAdapter.filter(newText);
            // Fast scroll is on only while the query is empty.
            countryList.setFastScrollEnabled(newText.isEmpty());
            countryList.setFastScrollAlwaysVisible(newText.isEmpty());
            return true;
        }
        return false;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit action; filtering has already
        // happened on each change.
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void onSelected(View view) {
        // The row's tag must hold a Country; a row with an empty dial code is ignored and the
        // screen stays open.
        CountryManager.Country country = (CountryManager.Country) view.getTag();
        String dialCode = country.dialCode;
        if (!TextUtils.isEmpty(dialCode)) {
            Intent data = new Intent();
            data.putExtra("extra_country_code", dialCode);
            data.putExtra("extra_country", country);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void hideCursorDrawable(SearchView searchView, int headCursorDrawable) {
        try {
            // Reaches private fields of TextView and SearchView through reflection to set the
            // cursor drawable resource; any failure is printed and the cursor is left as it was.
            Field textViewField = TextView.class.getDeclaredField("mCursorDrawableRes");
            Field searchViewField = SearchView.class.getDeclaredField("mSearchSrcTextView");
            searchViewField.setAccessible(true);
            textViewField.setAccessible(true);

            textViewField.set(searchViewField.get(searchView), headCursorDrawable);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    private void setupSearchView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetStartWithNavigation(0);

        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();

        SearchView searchView = new SearchView(this);
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setTitle(getString(R.string.Country_Region));
            actionBar.setCustomView(searchView);
        }
        searchView.setOnQueryTextListener(PickCountryActivity.this);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.Find_country_region));
        ViewCompat.setBackground(searchView.findViewById(R.id.search_plate), null);

        // Walks SearchView's internal child order to reach its text field; if that order differs,
        // the casts here throw.
        LinearLayout searchFrameLayout = (LinearLayout) searchView.getChildAt(0);
        LinearLayout searchEditFrameLayout = (LinearLayout) ((LinearLayout) searchFrameLayout.getChildAt(2)).getChildAt(1);
        AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchEditFrameLayout.getChildAt(0);
        searchEditText.setHintTextColor(getResources().getColor(R.color.search_hint_text_color));
        searchEditText.setTextColor(getResources().getColor(R.color.search_text_color));
        searchEditText.setHint(R.string.Find_country_region);


        // In right-to-left locales the text aligns to the view's start.
        if (DeviceHelper.isRtl()) {
            searchEditText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        hideCursorDrawable(searchView, 0);

        // The field opens expanded and then loses focus, so it starts open but unfocused.
        searchView.setIconified(false);
        searchView.onActionViewExpanded();
        searchView.clearFocus();
    }

}
