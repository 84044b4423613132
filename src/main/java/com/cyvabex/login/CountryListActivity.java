/*
 * Lets the user pick a country from a list with pinned section headers and a search field in the
 * action bar. Query text flows from the SearchView through onQueryTextChange into
 * CountryListAdapter.filterCountries, and a tapped row returns its dial code and Country object as
 * the result BaseLoginActivity reads for request 1. The adapter also serves as the list's scroll
 * listener and is cleared in onDestroy, so later query callbacks do nothing.
 */
package com.cyvabex.login;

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

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.DeviceHelper;
import com.cyvabex.resources.R;
import com.cyvabex.model.CountryManager;
import com.cyvabex.widget.PinnedHeaderListView;

import java.lang.reflect.Field;

public class CountryListActivity extends BaseActionBarActivity implements SearchView.OnQueryTextListener {

    private PinnedHeaderListView countryList;
    private CountryListAdapter countryAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.countrycode);

        setupToolbar();
        
        countryList = (PinnedHeaderListView) findViewById(R.id.lst_countrycode);
        countryAdapter = new CountryListAdapter(this);
        countryList.setAdapter(countryAdapter);
        countryList.setOnScrollListener(countryAdapter);
        countryList.setDividerHeight(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once the adapter is null, onQueryTextChange(query) returns false and stops filtering.
        if (countryAdapter != null)
            countryAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
	@Override
	public boolean onQueryTextChange(String query) {
    	if(countryAdapter != null) {
    		countryAdapter.filterCountries(query);
    		// The fast-scroll index is offered only for the full, unfiltered list.
    		countryList.setFastScrollEnabled(query.isEmpty());
    		countryList.setFastScrollAlwaysVisible(query.isEmpty());
    		return true;
    	}
		return false;
	}
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller gets RESULT_CANCELED and keeps its current
        // country.
        finish();
    }

    public void onSelected(View view) {
        // Each row's tag must be a CountryManager.Country; rows with an empty dial code are
        // ignored and the screen stays open.
        CountryManager.Country data = (CountryManager.Country)view.getTag();
        String code = data.dialCode;
        if (!TextUtils.isEmpty(code)) {
            Intent intent = new Intent();
            intent.putExtra("extra_country_code", code);
            intent.putExtra("extra_country", data);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void hideCursorDrawable(SearchView searchView, int layoutResID) {
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            Field mSearchSrcTextView = SearchView.class.getDeclaredField("mSearchSrcTextView");
            mSearchSrcTextView.setAccessible(true);
            mCursorDrawableRes.setAccessible(true);
            // Sets the cursor drawable resource to 0 on SearchView's mSearchSrcTextView.
            // If either field is missing, the exception is printed and the cursor is left as is.
            mCursorDrawableRes.set(mSearchSrcTextView.get(searchView), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Removes the inset beside the up arrow so the search field starts right after it.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        SearchView searchView = new SearchView(this);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setTitle(getString(R.string.Country_Region));
            // The search view takes the title's place as the action bar's custom view, with title
            // display turned off.
            actionBar.setCustomView(searchView);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.Find_country_region));

        //Remove the search plate background
        ViewCompat.setBackground(searchView.findViewById(R.id.search_plate), null);

        // Reaches the query text field by fixed child positions in the SearchView's internal
        // layout, so it depends on that exact nesting.
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) ((LinearLayout)((LinearLayout)((LinearLayout)searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
        searchTextView.setHintTextColor(getResources().getColor(R.color.search_hint_text_color));
        searchTextView.setTextColor(getResources().getColor(R.color.search_text_color));
        searchTextView.setHint(R.string.Find_country_region);
        // In right-to-left layouts the query text aligns to the view's start side.
        if (DeviceHelper.isRtl()) {
            searchTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        //Hide cursor drawable of search view
        hideCursorDrawable(searchView, 0);

        // Expands the search field at once, then clears focus so it does not take input focus when
        // the screen opens.
        searchView.setIconified(false);
        searchView.onActionViewExpanded();
        searchView.clearFocus();
    }

}
