/*
 * Supplies the rows of a country picker list, each row showing a country's name and dial code,
 * from the full list CountryManager returns or from a filtered copy. filterCountries sets the
 * shared filtering flag, which decides the list that every count, row and section lookup reads.
 * Section letters and their start rows come from CountryManager and index the full list, so both
 * inline and pinned headers appear only while not filtering. As the scroll listener, the adapter
 * tells a PinnedHeaderListView the first visible row, and that list then asks getPinnedHeaderState
 * and configurePinnedHeader how to draw its header.
 */
package com.cyvabex.login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvabex.model.CountryManager;
import com.cyvabex.res.R;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CountryListAdapter extends BaseAdapter
						implements AbsListView.OnScrollListener, SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {
	private LayoutInflater inflater;
	private ArrayList<CountryManager.Country> countries;
	/**
	 * Rebuilt by each non-empty filter, and read instead of countries only while filtering is
	 * true.
	 */
	private ArrayList<CountryManager.Country> filteredCountries;
	private boolean filtering;
	private int baseColor;
	private int backgroundColor;

	public CountryListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		countries = CountryManager.getCountries(context);
		filteredCountries = new ArrayList<CountryManager.Country>();
		Resources r = context.getResources();
		backgroundColor = r.getColor(R.color.background);
		baseColor = r.getColor(R.color.base);
	}

	/**
	 * An empty string turns filtering off and shows the full list again, leaving the old matches
	 * unread. Otherwise a country matches when its name contains the text, ignoring case in the
	 * default locale, or when its dial code contains the text, so "44" matches any dial code
	 * containing 44. A null string throws.
	 */
	public void filterCountries(String flt) {
		filtering = !flt.isEmpty();
		if (filtering) {
			Locale loc = Locale.getDefault();
			String lowerFlt = flt.toLowerCase(loc);
			filteredCountries.clear();
			for (CountryManager.Country co: countries) {
				CountryManager.Country fco = null;
				if (co.displayName.toLowerCase(loc).contains(lowerFlt)) {
					fco = co;
				} else if (co.dialCode.contains(lowerFlt)) {
					fco = co;
				}
				if (fco != null) {
					filteredCountries.add(fco);
				}
			}
		}
		// Also needed after an empty filter, so the list redraws with the full set.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (filtering ? filteredCountries : countries).size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the country; the country is set as the tag on the row's
		// country view instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Rows are inflated once and then reused; the holder stored as the view's tag saves the
		// view lookups on later binds.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.countrycode_item, null);
			vh = new ViewHolder();
			vh.headerView = convertView.findViewById(R.id.header);
			TextView sectionHeaderText =  (TextView) vh.headerView.findViewById(R.id.header_text);
			sectionHeaderText.setTextColor(ThemeHelper.getListSectionColor());
			vh.countryView = convertView.findViewById(R.id.ll_country);
			vh.countryView.setBackgroundDrawable(ThemeHelper.createRippleBackground());
			vh.countryNameText = (TextView) convertView.findViewById(R.id.tv_country_name);
			vh.countryCodeText = (TextView) convertView.findViewById(R.id.tv_country_code);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		CountryManager.Country co = (filtering ? filteredCountries : countries).get(position);
		// Tagging the country view with the Country lets code holding that view read which country
		// the row shows.
		vh.countryView.setTag(co);
		vh.countryNameText.setText(co.displayName);
		vh.countryCodeText.setText(co.dialCode);
		vh.position = position;
		bindSectionHeader(vh, position);
		return convertView;
	}

	/**
	 * Shows the section header only on the first row of a section, found by mapping the row to its
	 * section and back to that section's start row; e.g. with starts {0, 5, 9}, row 5 shows the
	 * header and row 6 does not.
	 */
	private void bindSectionHeader(ViewHolder vh, int position) {
		if (filtering) {
			vh.headerView.setVisibility(View.GONE);
			return;
		}
		int section = getSectionForPosition(position);
		int headerPosition = getPositionForSection(section);
		if (headerPosition == position) {
			TextView headerText = (TextView) vh.headerView.findViewById(R.id.header_text);
			headerText.setText((String) getSections()[section]);
			vh.headerView.setVisibility(View.VISIBLE);
		} else {
			vh.headerView.setVisibility(View.GONE);
		}
	}

	public static class ViewHolder {
		int position;
		View headerView;
		View countryView;
		TextView countryNameText;
		TextView countryCodeText;
	}

	// 0: no pinned header, 1: header visible, 2: header pushed up by the next section
	@Override
	public int getPinnedHeaderState(int position) {
		// No pinned header for an empty list or while filtering, since the section indexes
		// describe only the unfiltered list.
		if (getCount() <= 0 || filtering) {
			return 0;
		}

		int section = getSectionForPosition(position);
		int nextSectionPosition = getPositionForSection(section + 1);
		// State 2 is for the last row before the next section starts, e.g. row 8 when the next
		// section starts at 9; for the last section getPositionForSection returns -1, so the state
		// stays 1.
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			return 2;
		}

		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView headerText = (TextView) header.findViewById(R.id.header_text);
		String sectionName = (String) getSections()[getSectionForPosition(position)];
		headerText.setText(sectionName);
		// Below full opacity, both colours are rebuilt from their own red, green and blue with the
		// given alpha, so the header fades as it is pushed up; e.g. alpha 128 gives a
		// half-transparent background and text.
		if (alpha == 255) {
			headerText.setBackgroundColor(backgroundColor);
			headerText.setTextColor(baseColor);
		} else {
			int bgr = Color.red(backgroundColor);
			int bgg = Color.green(backgroundColor);
			int bgb = Color.blue(backgroundColor);
			headerText.setBackgroundColor(Color.argb(alpha, bgr, bgg, bgb));
			
			int blr = Color.red(baseColor);
			int blg = Color.green(baseColor);
			int blb = Color.blue(baseColor);
			headerText.setTextColor(Color.argb(alpha, blr, blg, blb));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).updateHeaderForPosition(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public Object[] getSections() {
		return CountryManager.getSectionLetters();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		int[] sectionStartIndexes = CountryManager.getSectionStartIndexes();
		if (sectionIndex >= 0 && sectionIndex < sectionStartIndexes.length) {
			return sectionStartIndexes[sectionIndex];
		} else {
			return -1;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		int[] sectionStartIndexes = CountryManager.getSectionStartIndexes();
		if (position >= 0 && position < (filtering ? filteredCountries : countries).size()) {
			// binarySearch needs the start indexes sorted ascending. On a miss it returns
			// -(insertion point) - 1, and -idx - 2 turns that into the section with the last start
			// below the position: with starts {0, 5, 9} and position 7 it returns -3, giving
			// section 1.
			int idx = Arrays.binarySearch(sectionStartIndexes, position);
			if (idx < 0) {
				idx = -idx - 2;
			}
			return idx;
		} else {
			return -1;
		}
	}

}
