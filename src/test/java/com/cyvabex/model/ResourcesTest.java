/*
 * Reads the app's value resources through the classes that consume them, under Robolectric, with
 * the application context as the only input they share. Each test calls the static or singleton
 * readers directly and checks concrete values: dial-code lookups and alphabetical section indexes
 * from CountryManager, the colour and style from ThemeHelper, duration texts from
 * CallLogFormatter, the parsed defaults from RemoteConfig, and the environment and traffic modes
 * from preferences. The environment test writes a default shared preference partway through and
 * reads the effect right after.
 */
package com.cyvabex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import com.cyvabex.calllog.CallLogFormatter;
import com.cyvabex.settings.EnvironmentConfig;
import com.cyvabex.settings.TrafficSettings;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.R;
import global.juscall.android.util.RemoteConfig;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The value resources the jobs rest on, read through the code that reads them: the country list,
 * the theme, the duration texts, the remote config defaults and the environment and traffic arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * The Robolectric application, whose resources hold the arrays and strings every reader here
     * parses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countriesComeFromTheCountryCodeArrayInSectionsByName() {
        // Loaded once and then indexed by the section starts below, so each starts[i] must be a
        // valid index into this same list.
        ArrayList<CountryManager.Country> countries = CountryManager.getCountries(context);
        // A lowercase ISO code is accepted, and the dial code comes back without a plus sign.
        assertEquals("1", CountryManager.getDialCodeForIso(context, "us"));
        // Reverse lookups take a dial code with or without the plus: "7" gives RU just as "+1"
        // gives US, and ISO codes come back uppercase.
        assertEquals("US", CountryManager.getIsoCodeForDialCode(context, "+1"));
        assertEquals("RU", CountryManager.getIsoCodeForDialCode(context, "7"));
        assertEquals("IN", CountryManager.getIsoCodeForDialCode(context, "+91"));
        // Returns only the country-code part of a formatted full number, keeping its plus sign.
        assertEquals("+880", CountryManager.getMatchingDialCode(context, "+880 1712-345678"));

        // Parallel arrays: section letters[i] begins at countries[starts[i]].
        String[] letters = CountryManager.getSectionLetters();
        int[] starts = CountryManager.getSectionStartIndexes();
        assertEquals("A", letters[0]);
        assertEquals(0, starts[0]);
        assertEquals("Z", letters[letters.length - 1]);
        // Checks each section after the first. Letters must rise strictly, the section's first
        // country must start with its letter, and the country just before must not, so starts[i]
        // is the exact boundary. Starting at 1 keeps starts[i] - 1 at zero or above, given that
        // starts[0] is 0.
        for (int i = 1; i < letters.length; i++) {
            assertTrue(letters[i - 1].compareTo(letters[i]) < 0);
            assertTrue(countries.get(starts[i]).displayName.startsWith(letters[i]));
            assertFalse(countries.get(starts[i] - 1).displayName.startsWith(letters[i]));
        }
    }

    @Test
    public void themeDefaultGivesTheThemeColorAndAppTheme() {
        // Called first, so that the getters below read a theme set up from this context.
        ThemeHelper.init(context);
        assertEquals(context.getResources().getColor(R.color.theme_default_primary), ThemeHelper.getThemeColor());
        assertEquals(R.style.AppTheme, ThemeHelper.getTheme().getAppTheme());
        // Checks only that some Account Kit theme resource id is set, not which one.
        assertTrue(ThemeHelper.getAccountKitTheme() != 0);
    }

    @Test
    public void durationsReadTheSingularAndPluralFormatStrings() {
        // Singular and plural forms are chosen per unit. 0 gives "0 sec"; 61 is 1 and 1, both
        // singular; 125 is 2 and 5, both plural.
        assertEquals("0 sec", CallLogFormatter.formatDuration(0));
        assertEquals("1 min 1 sec", CallLogFormatter.formatDuration(61));
        assertEquals("2 mins 5 secs", CallLogFormatter.formatDuration(125));
        // An exact minute drops the seconds part but keeps the trailing space: 60 gives "1 min ".
        assertEquals("1 min ", CallLogFormatter.formatDuration(60));
    }

    @Test
    public void remoteConfigDefaultsAreParsedIntoCountryPricesAndCredits() {
        // Nothing is fetched in this test, so every value asserted comes from the config defaults.
        RemoteConfig config = RemoteConfig.getInstance();
        ArrayList<CountryManager.Country> prices = config.getCountryPrices(context);
        // The first priced country is Canada, with two carriers: Landline first, then one priced
        // at 0.012 whose prefixes include 1416.
        CountryManager.Country canada = prices.get(0);
        assertEquals("CA", canada.isoCode);
        assertEquals("+1", canada.dialCode);
        assertEquals(2, canada.carriers.size());
        assertEquals("Landline", canada.carriers.get(0).name);
        assertEquals("0.012", canada.carriers.get(1).price);
        assertTrue(canada.carriers.get(1).prefixes.contains("1416"));
        // Video credits are keyed by dial code without the plus, and the two codes asserted give
        // different amounts.
        assertEquals(0.02f, config.getWatchVideoCredits("91"), 0f);
        assertEquals(0.05f, config.getWatchVideoCredits("1"), 0f);
        assertTrue(config.isLegacyWebVersion());
        assertFalse(config.needsForceUpdate(context));
        // A full number with a plus is matched against the listed countries: the +1 number counts
        // as listed, the +880 one does not.
        assertTrue(config.isCountryListed("+14165550123"));
        assertFalse(config.isCountryListed("+8801712345678"));
    }

    @Test
    public void environmentsAndTrafficDefaultsComeFromTheirArrays() {
        // With nothing stored, the environment type is 0 and its router is the one from the
        // resources.
        assertEquals(0, EnvironmentConfig.getEnvironmentType(context));
        assertEquals("tcp:router1.example:9851", EnvironmentConfig.getRouter(context));
        // Stores the display value "Development", which turns the type into 1 and the router into
        // the development router string.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("environment_type", "Development").commit();
        assertEquals(1, EnvironmentConfig.getEnvironmentType(context));
        assertEquals(context.getString(R.string.development_router), EnvironmentConfig.getRouter(context));

        // The default traffic modes differ by network: 0 on Wi-Fi, 1 on cellular.
        assertEquals(0, TrafficSettings.getWifiTrafficMode(context));
        assertEquals(1, TrafficSettings.getCellularTrafficMode(context));
    }
}
