/*
 * Builds and caches a country list from a string-array resource of ISO code and dial code pairs,
 * with names in the app's language. It also answers lookups between ISO codes, dial codes and
 * phone numbers. countryCodes is loaded once by whichever lookup runs first and is shared by all
 * of them. getCountries rebuilds the sorted list only when the app language changes and recomputes
 * the alphabet sections each time it rebuilds. Carrier and Country are Parcelable holders, and
 * getLocalTimeForDialCode formats the current time for a few dial codes.
 */
package com.cyvabex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.NumberFormatter;
import com.cyvabex.res.R;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CountryManager {

    /**
     * writeToParcel and the Parcel constructor use the same order, name, price, prefixes; changing
     * one side without the other shifts every later field.
     */
    public static class Carrier implements Parcelable {
        public String name;
        public String price;
        public List<String> prefixes;

        public Carrier() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.price);
            dest.writeStringList(this.prefixes);
        }

        protected Carrier(Parcel in) {
            this.name = in.readString();
            this.price = in.readString();
            this.prefixes = in.createStringArrayList();
        }

        public static final Parcelable.Creator<Carrier> CREATOR = new Parcelable.Creator<Carrier>() {
            @Override
            public Carrier createFromParcel(Parcel source) {
                return new Carrier(source);
            }

            @Override
            public Carrier[] newArray(int size) {
                return new Carrier[size];
            }
        };
    }


        /**
         * getCountries fills only displayName, isoCode and dialCode, leaving label, region,
         * flagResId and carriers at their defaults. The parcel methods must keep one field order,
         * and carriers are rebuilt through Carrier.CREATOR.
         */
        public static class Country implements Parcelable {
            public String displayName;
            public String label;
            public String isoCode;
            public String dialCode;
            public String region;
            public int flagResId;

            public ArrayList<Carrier> carriers;

            public Country() {

            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.displayName);
                dest.writeString(this.label);
                dest.writeString(this.isoCode);
                dest.writeString(this.dialCode);
                dest.writeString(this.region);
                dest.writeInt(this.flagResId);
                dest.writeTypedList(this.carriers);
            }

            protected Country(Parcel in) {
                this.displayName = in.readString();
                this.label = in.readString();
                this.isoCode = in.readString();
                this.dialCode = in.readString();
                this.region = in.readString();
                this.flagResId = in.readInt();
                this.carriers = in.createTypedArrayList(Carrier.CREATOR);
            }

            public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
                @Override
                public Country createFromParcel(Parcel source) {
                    return new Country(source);
                }

                @Override
                public Country[] newArray(int size) {
                    return new Country[size];
                }
            };
        }

        /**
         * A leading "+" is stripped, so "+1" and "1" give the same result. "44" is answered as
         * "GB" before any search. The scan runs from the end, so when several pairs share a dial
         * code the last one wins; no match gives "".
         */
        public static String getIsoCodeForDialCode(Context context, String dialCode) {
            if (countryCodes == null) {
                countryCodes = context.getResources().getStringArray(R.array.country_code);
            }
            int len = countryCodes.length;
            if (dialCode.startsWith("+")) {
                dialCode = dialCode.substring(1);
            }
            if (TextUtils.equals(dialCode, "44")) {
                return "GB";
            }

            // With an even-length array, i runs over the odd indexes down to 1; each holds a dial
            // code whose ISO code sits at i - 1.
            for (int i = len - 1; i > 0; i -= 2) {
                if (dialCode.compareToIgnoreCase(countryCodes[i]) == 0) {
                    return countryCodes[i - 1];
                }
            }
            return "";
        }

    /**
     * Uses the app locale's language with the given region: region "DE" under an English app
     * locale gives "Germany".
     */
    public static String getCountryDisplayName(Context context, String region) {
        Locale libLocale = AppUtils.getAppLocale();
        Locale regionLocale = new Locale(libLocale.getLanguage(), region);
        return regionLocale.getDisplayCountry(libLocale);
    }

        /**
         * Walks the pairs forward, comparing ISO codes case-insensitively, so "gb" matches like
         * "GB"; it returns the dial code without "+", or "" if none matches.
         */
        public static String getDialCodeForIso(Context context, String isoCode) {
            if (countryCodes == null) {
                countryCodes = context.getResources().getStringArray(R.array.country_code);
            }
            int len = countryCodes.length;
            for (int i = 0; i < len; i += 2) {
                if (isoCode.compareToIgnoreCase(countryCodes[i]) == 0) {
                    return countryCodes[i + 1];
                }
            }
            return "";
        }

        /**
         * While the app language is unchanged, it returns the same cached list object, so a caller
         * that modifies the list changes what later callers get.
         */
        public static ArrayList<Country> getCountries(Context context) {
            String lang = AppUtils.getAppLocale().getLanguage();
            if (countries != null && TextUtils.equals(lang, cachedLanguage)) {
                return countries;
            }
            if (countryCodes == null) {
                countryCodes = context.getResources().getStringArray(R.array.country_code);
            }
            Locale libLocale = AppUtils.getAppLocale();
            cachedLanguage = libLocale.getLanguage();
            int len = countryCodes.length;
            // Two array entries per country, so len / 2 slots hold them all.
            countries = new ArrayList<>(len / 2 + 1);
            for (int i = 0; i < len; i += 2) {
                String isoCode = countryCodes[i];
                String dialCode = countryCodes[i + 1];
                Locale regionLocale = new Locale(cachedLanguage, isoCode);
                String displayName = regionLocale.getDisplayCountry(libLocale);

                Country country = new Country();
                country.displayName = displayName;
                country.isoCode = isoCode;
                // getMatchingDialCode relies on this "+" when it matches numbers by prefix.
                country.dialCode = "+" + dialCode;
                countries.add(country);
            }
            // Collator.getInstance uses the default locale, not the app locale, so the sort order
            // can follow a different language than the names.
            Collections.sort(countries, new CountryNameComparator());

            // Sections are computed only here, so both no-argument section getters return null
            // until getCountries has built the list once.
            sectionStartIndexes = getSectionStartIndexes(countries);
            sectionLetters = getSectionLetters(countries, sectionStartIndexes);
            return countries;
        }

        /**
         * With a null region, the libphonenumber parse needs the number to start with "+";
         * "+441234567890" gives "+44", and any parse error gives "".
         */
        public static String getDialCodeOfNumber(String number) {
            try {
                return "+" + String.valueOf(PhoneNumberUtil.getInstance().parse(number, null).getCountryCode());
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Keeps the longest country dial code the normalized number starts with: if the list holds
         * both "+1" and "+1242", "+12425550000" gives "+1242". For equal lengths, the earlier
         * country in sorted order wins. A number without "+", or with no match, returns "+" alone.
         */
        public static String getMatchingDialCode(Context context, String number) {
            String formattedNumber = NumberFormatter.normalizeNumber(number);
            String dialCode = "+";
            if (formattedNumber.startsWith("+")) {
                ArrayList<Country> countries = CountryManager.getCountries(context);
                for (Country country : countries) {
                    if (country.dialCode.length() > dialCode.length() && formattedNumber.startsWith(country.dialCode)) {
                        dialCode = country.dialCode;
                    }
                }
            }
            return dialCode;
        }

        /**
         * Only the nine listed dial codes get a time, and other codes or null give "". "+1" uses
         * the "EST" zone and adds " (EST)", while the rest give the time alone. Output is 12-hour:
         * at 15:30 UTC, "+91" (UTC+5:30) gives "09:00 PM" in an English default locale.
         */
        public static String getLocalTimeForDialCode(String dialCode) {
            if (dialCode == null)
                return "";
            String timeZoneId;
            String zoneLabel = "";
            switch (dialCode) {
                case "+1":
                    timeZoneId = "EST";
                    zoneLabel = " (EST)";
                    break;
                case "+63":
                    timeZoneId = "Asia/Manila";
                    break;
                case "+91":
                    timeZoneId = "Asia/Kolkata";
                    break;
                case "+92":
                    timeZoneId = "Asia/Karachi";
                    break;
                case "+880":
                    timeZoneId = "Asia/Dhaka";
                    break;
                case "+84":
                    timeZoneId = "Asia/Ho_Chi_Minh";
                    break;
                case "+20":
                    timeZoneId = "Africa/Cairo";
                    break;
                case "+971":
                    timeZoneId = "Asia/Dubai";
                    break;
                case "+966":
                    timeZoneId = "Asia/Riyadh";
                    break;
                default:
                    return "";
            }
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            localSimpleDateFormat.setTimeZone(timeZone);
            return localSimpleDateFormat.format(new Date()) + zoneLabel;
        }

        public static String[] getSectionLetters() {
            return sectionLetters;
        }

        public static int[] getSectionStartIndexes() {
            return sectionStartIndexes;
        }

        /**
         * Where each section of a list sorted by name starts: at each name whose first letter
         * differs from the last section's. Names starting with "Å" stay in the preceding section,
         * and empty names open none. Example: [Afghanistan, Åland Islands, Albania, Bahamas] gives
         * [0, 3].
         */
        public static int[] getSectionStartIndexes(List<Country> list) {
            // " " is a start value no first letter is expected to equal.
            String lastLabel = " ";
            // Sized for one section per entry, the most possible, then trimmed to sectionCount on
            // return.
            int[] starts = new int[list.size()];
            int sectionCount = 0;
            for (int i = 0; i < list.size(); i++) {
                String displayName = list.get(i).displayName;
                // Empty names are skipped, so they fall into whichever section is already open.
                if (!TextUtils.isEmpty(displayName)) {
                    String label = displayName.substring(0,1);
                    // "Å" never opens a section of its own
                    if (!label.equals(lastLabel) && !label.equals("Å")) {
                        // "Å" never updates lastLabel, so names starting with "Å" at the head of
                        // the list belong to no section, and the first section starts after them.
                        lastLabel = label;
                        starts[sectionCount++] = i;
                    }
                }
            }
            return Arrays.copyOf(starts, sectionCount);
        }

        /**
         * The first letter of the name each section starts at: [A, B] for the example above.
         */
        public static String[] getSectionLetters(List<Country> list, int[] starts) {
            // Indexes from getSectionStartIndexes point only at non-empty names, so each substring
            // finds a first character.
            String[] letters = new String[starts.length];
            for (int section = 0; section < starts.length; section++) {
                letters[section] = list.get(starts[section]).displayName.substring(0,1);
            }
            return letters;
        }

        /**
         * A raw Comparator: any element that is not a Country makes compare throw
         * ClassCastException.
         */
        public static class CountryNameComparator implements Comparator {
            Collator collator = Collator.getInstance();

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByName((Country) lhs, (Country) rhs);
            }

            CountryNameComparator() {
            }

            public int compareByName(Country a, Country b) {
                return collator.compare(a.displayName, b.displayName);
            }
        }

        /**
         * A flat array holding an ISO code followed by its dial code without "+", loaded by the
         * first lookup and kept for the life of the process.
         */
        private static String[] countryCodes;
        private static ArrayList<Country> countries;
        /**
         * The language the cached countries were built for; a different app language makes
         * getCountries rebuild the list and both section arrays.
         */
        private static String cachedLanguage;
        private static String[] sectionLetters;
        private static int[]    sectionStartIndexes;
    }
