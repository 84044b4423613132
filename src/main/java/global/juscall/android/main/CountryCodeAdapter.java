/*
 * Feeds a pinned-header list of countries showing name, dial code and flag, and narrows it by a
 * search text. The countries come from RemoteConfig at construction, and the section letters and
 * their start indexes are computed once from that full list. SectionIndexer, the row headers and
 * the pinned header all read those two arrays. filter switches between the full list and a
 * filtered copy, and getCount, getView and getSectionForPosition read whichever list search mode
 * selects. While searching, row headers are hidden and the pinned header state is 0. onScroll
 * passes the first visible row to a PinnedHeaderListView so it can redraw its header.
 */
package global.juscall.android.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvabex.model.CountryManager;
import com.cyvabex.res.R;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.PinnedHeaderListView;

import global.juscall.android.util.RemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CountryCodeAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener,
        SectionIndexer,
        PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * Subviews are looked up once, when a row is inflated, and then reused on each bind; position
     * is overwritten on every bind.
     */
    public static class CountryViewHolder {
        TextView nameView;
        TextView codeView;
        ImageView flagView;
        int position;
        View countryContainer;
        View header;
    }

    /**
     * The full list; the adapter never reassigns it after the constructor, so the section arrays
     * stay matched to it.
     */
    private ArrayList<CountryManager.Country> countries;
    /**
     * Refilled by filter on each non-empty search and left as it was when the search is cleared,
     * since nothing reads it outside search mode.
     */
    private ArrayList<CountryManager.Country> filteredList;
    private String[] sectionLetters;
    private int[] sectionStartIndexes;
    private LayoutInflater inflater;
    private boolean searchMode;

    private Resources resources;
    private int backgroundColor;
    private int baseColor;

    public CountryCodeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        filteredList = new ArrayList<CountryManager.Country>();
        countries = RemoteConfig.getInstance().getCountryPrices(context);
        // The sections of the rows shown, by the rule of the full country list.
        sectionStartIndexes = CountryManager.getSectionStartIndexes(countries);
        sectionLetters = CountryManager.getSectionLetters(countries, sectionStartIndexes);
        this.resources = context.getResources();
        backgroundColor = resources.getColor(R.color.background);
        baseColor = resources.getColor(R.color.base);
    }

    public void filter(String filterText) {
        // An empty text leaves search mode without clearing filteredList, because the count and
        // rows then read countries; a null text throws here.
        searchMode = !filterText.isEmpty();
        if(searchMode){
            Locale locale = Locale.getDefault();
            // Names are compared lower-cased in the default locale on both sides, so "ger" matches
            // "Germany". Dial codes are matched as they are, so "49" matches any dial code
            // containing 49.
            filterText = filterText.toLowerCase(locale);

            filteredList.clear();

            for (CountryManager.Country country : countries) {
                if (country.displayName.toLowerCase(locale).contains(filterText)
                        || country.dialCode.contains(filterText)) {
                    filteredList.add(country);
                }
            }
        }
        // Called in both branches so clearing the search also redraws the full list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (searchMode ? filteredList : countries).size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the Country; the row's Country is on its container tag
        // instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the full list size give type 0 and any higher position gives type 1.
        return position <= (countries.size() - 1) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CountryViewHolder holder = null;

        int type = getItemViewType(position);
        if (view == null) {
            // Inflated without a parent. The header text colour and the ripple background do not
            // depend on the row, so they are set once here rather than on each bind.
            view = inflater.inflate(R.layout.countrycode_item, null);
            holder = new CountryViewHolder();
            holder.header = view.findViewById(R.id.header);
            TextView textView = (TextView) holder.header.findViewById(R.id.header_text);
            textView.setTextColor(ThemeHelper.getListSectionColor());
            holder.countryContainer = view.findViewById(R.id.ll_country);
            holder.countryContainer.setBackgroundDrawable(ThemeHelper.createRippleBackground());
            holder.nameView = (TextView) view.findViewById(R.id.tv_country_name);
            holder.codeView = (TextView) view.findViewById(R.id.tv_country_code);
            holder.flagView = (ImageView) view.findViewById(R.id.iv_flag);
            view.setTag(holder);
        } else {
            holder = (CountryViewHolder) view.getTag();
        }

        // Indexed into the same list getCount used, so the position is always in range for that
        // list.
        final CountryManager.Country country = (searchMode ? filteredList : countries).get(position);
        // The row's Country is put on the container tag so code holding that view can get the
        // country without the position.
        holder.countryContainer.setTag(country);
        holder.nameView.setText(country.displayName);
        holder.codeView.setText(country.dialCode);
        holder.flagView.setVisibility(View.VISIBLE);
        holder.flagView.setImageResource(country.flagResId);
        holder.position = position;

        if (type == 1) {
            bindSectionHeader(holder, position - countries.size());
        } else {
            // Only the first row of the full list gets a header, with the available-countries
            // title. Every other row, and every row while searching, hides it, which also clears a
            // header a recycled view left visible.
            if(position == 0 && searchMode == false) {
                TextView textView = (TextView) holder.header.findViewById(R.id.header_text);
                textView.setText(resources.getString(R.string.Available_countries));
                holder.header.setVisibility(View.VISIBLE);
            }else{
                holder.header.setVisibility(View.GONE);
            }

        }

        return view;
    }

    /**
     * Shows a section letter only on the first row of a section. The position passed in has
     * already been shifted down by the full list size.
     */
    private void bindSectionHeader(CountryViewHolder holder, int position) {
        if(searchMode){
            holder.header.setVisibility(View.GONE);
        }else {
            int section = getSectionForPosition(position);
            // A row starts its section when that section's start index equals it. With starts {0,
            // 5, 9}, position 5 is section 1 and its start is 5, so the header shows; position 6
            // is also section 1 with start 5, so it is hidden.
            if (getPositionForSection(section) == position) {
                TextView textView = (TextView) holder.header.findViewById(R.id.header_text);
                textView.setText((String) getSections()[section]);
                holder.header.setVisibility(View.VISIBLE);
            } else {
                holder.header.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Returns 0 for an empty list or while searching, 2 for the last row before the next
        // section starts, and 1 otherwise. With starts {0, 5, 9}, position 4 is in section 0 and
        // the next start is 5, so 4 == 5 - 1 gives 2. Position 10 is in the last section, where
        // the next start is -1, so it gives 1.
        final int count = getCount();
        // Sanity check
        if (count == 0) {
            return 0;
        } else if(searchMode){
            return 0;
        }
        //The last element in a section. Thus we should never show its header.
        final int section = getSectionForPosition(position);
        final int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView textView = (TextView) header.findViewById(R.id.header_text);
        // The letter comes from the section of the pinned row.
        final int section = getSectionForPosition(position);
        textView.setText((String) getSections()[section]);

        // At full alpha the theme colours are used as they are. Any lower alpha rebuilds both
        // colours with the same red, green and blue and that alpha, so alpha 0x80 draws both at
        // half opacity as the header fades.
        if(alpha == 0xFF) {
            textView.setBackgroundColor(backgroundColor);
            textView.setTextColor(baseColor);

        }else{
            int newBackgroundColor = Color.argb(alpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
            textView.setBackgroundColor(newBackgroundColor);

            int newTextColor = Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
            textView.setTextColor(newTextColor);

        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView is told about the scroll; other list types get nothing.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).updateHeaderForPosition(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public Object[] getSections() {
        return sectionLetters;
    }

    @Override
    public int getPositionForSection(int section) {
        // sectionStartIndexes holds the start index of each section in ascending order. An
        // out-of-range section gives -1.
        if (section < 0 || section >= sectionStartIndexes.length) {
            return -1;
        }
        return sectionStartIndexes[section];
    }


    @Override
    public int getSectionForPosition(int position) {
        // The range check uses the size of the current list, but the lookup uses the start indexes
        // built from the full list.
        if (position < 0 || position >= (searchMode?filteredList:countries).size()) {
            return -1;
        }
        // On an exact hit binarySearch returns the section itself. On a miss it returns
        // -(insertion point) - 1, so -index - 2 is the section whose start lies just below the
        // position. With starts {0, 5, 9} and position 7, the insertion point is 2 and
        // binarySearch returns -3; -(-3) - 2 gives section 1.
        int index = Arrays.binarySearch(sectionStartIndexes, position);
        return index >= 0 ? index : -index - 2;
    }
}
