/*
 * Wraps one FirebaseRemoteConfig instance, with defaults from an XML resource, and turns its
 * string and boolean keys into typed values: country price lists, credit rewards and caps, feature
 * switches, and forced logout or update checks. fetchRemoteConfig starts a fetch. On success it
 * activates the fetched values, tells the registered listeners, logs the result and updates the
 * stored environment router; on failure it only logs. Credit getters parse strings with
 * Float.valueOf and have CreditUnits twins scaled by CreditManager.toScaled. The parsed country
 * list is cached on first use and is not rebuilt after later fetches.
 */
package global.juscall.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.app.JApplication;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.model.CountryManager;
import com.cyvabex.model.CountryManager.Country;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.settings.EnvironmentConfig;

import global.juscall.android.purchase.CreditManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    private static final String TAG = "RemoteConfig";
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Listeners in registration order, without duplicates, called on each successful fetch.
     */
    private ArrayList<ConfigListener> listeners = new ArrayList<>();
    /**
     * Stays null until getCountryPrices first runs; after that the same list object is returned
     * every time.
     */
    private ArrayList<Country> countries;

    public interface ConfigListener {
        void onConfigChanged();
    }

    /**
     * Creates the single instance lazily, checking again under the class lock before constructing
     * it.
     */
    public static RemoteConfig getInstance() {
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }
    private static RemoteConfig instance;

    private RemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // A builder with no options applies the default fetch settings.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // Because of these defaults, getters return the XML values before any fetch has been
        // activated.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    public void addListener(ConfigListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConfigListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Parses a JSON array of country entries. Example:
     * {"countryIso":"US","countryCode":"1","carrierPrice":"0.1;0.2","carrierInfo":[{"A":"10;11"},{"B":"20"}]}
     * gives dial code "+1", carrier A with prefixes [10, 11] at price 0.1, and carrier B with
     * prefix [20] at price 0.2.
     */
    public ArrayList<CountryManager.Country> getCountryPrices(Context context) {
        if (countries != null) {
            return countries;
        }
        countries = new ArrayList<>();
        Locale locale = AppUtils.getAppLocale();
        String language = locale.getLanguage();
        // The dev channel reads its own key, so test prices stay separate.
        String jsonString = remoteConfig.getString(AppUtils.isDevChannel(context)
                ? "countryPricesDevV2" : "countryPricesV2");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                String isoCode = json.optString("countryIso");
                String dialCode = json.optString("countryCode");
                if (!dialCode.startsWith("+")) {
                    dialCode = "+" + dialCode;
                }
                // The country name is shown in the app locale.
                String displayName = new Locale(language, isoCode).getDisplayCountry(locale);
                int flagResId = getCountryFlagResId(isoCode);
                ArrayList<CountryManager.Carrier> carriers = new ArrayList<>();
                // Prices are positional: the j-th price applies to every carrier named in the j-th
                // carrierInfo object.
                List<String> prices = Arrays.asList(json.optString("carrierPrice").split(";"));
                JSONArray carrierJsonArray = json.optJSONArray("carrierInfo");
                // An entry without carrierInfo has no carriers; a carrier object without its
                // price entry is left out.
                for (int j = 0; carrierJsonArray != null && j < carrierJsonArray.length() && j < prices.size(); j++) {
                    JSONObject carrierJson = carrierJsonArray.optJSONObject(j);
                    // One carrier object may hold several carrier names, and each name gets the
                    // same price.
                    for (Iterator<String> iterator = carrierJson.keys(); iterator.hasNext();) {
                        String carrierName = iterator.next();
                        String carrierPrefixesStr = carrierJson.optString(carrierName);
                        List<String> prefixes = Arrays.asList(carrierPrefixesStr.split(";"));

                        CountryManager.Carrier carrier = new CountryManager.Carrier();
                        carrier.name = carrierName;
                        carrier.prefixes = prefixes;
                        carrier.price = prices.get(j);
                        carriers.add(carrier);
                    }
                }

                CountryManager.Country country = new Country();
                country.displayName = displayName;
                country.isoCode = isoCode;
                country.dialCode = dialCode;
                country.flagResId = flagResId;
                country.carriers = carriers;
                countries.add(country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return countries;
    }

    public List<String> getHackAppList() {
        String hackAppListStr = remoteConfig.getString("hack_app_list");
        // Splits on ";". An empty remote value yields a one-element list holding "".
        return Arrays.asList(hackAppListStr.split(";"));
    }

    /**
     * Maps the phone to a dial code, then to an ISO code, and checks it against the allowed list,
     * which includes the China whitelist rule.
     */
    public boolean isCountryListed(String phone) {
        String dialCode = CountryManager.getMatchingDialCode(JApplication.instance, phone);
        String isoCode = CountryManager.getIsoCodeForDialCode(JApplication.instance, dialCode);
        return getAllowedCountryIsos().contains(isoCode);
    }

    public boolean isPaypalShown() {
        return remoteConfig.getBoolean("show_paypal");
    }

    public boolean isRateFiveStarShown() {
        return remoteConfig.getBoolean("show_rate_five_star");
    }

    public boolean canBuyCredits() {
        return remoteConfig.getBoolean("can_buy_credits");
    }

    public boolean isFacebookAdShown() {
        // All three must hold: Facebook or Instagram is installed, auto time is on or isCallu is
        // true, and the remote switch is set.
        return (AppUtils.isPackageInstalled(JApplication.instance, "com.facebook.katana")
                || AppUtils.isPackageInstalled(JApplication.instance, "com.instagram.android"))
                && (JApplication.hasAutoTime() || JApplication.isCallu())
                && remoteConfig.getBoolean("show_facebook_ad");
    }

    public long getBannerRefreshDelay() {
        return remoteConfig.getLong("banner_refresh_delay_in_millis");
    }

    public boolean isLegacyWebVersion() {
        String webVersion = remoteConfig.getString("web_version");
        // A value of 1 or lower counts as legacy. A non-numeric value throws NumberFormatException
        // to the caller.
        return Integer.valueOf(webVersion) <= 1;
    }

    /**
     * A plain substring test on the special string first avoids JSON parsing when the id cannot
     * appear. Then the first object that has the id as a key supplies the value, and otherwise the
     * general key is used. Example: special [{"p1":"0.05"}] with id "p1" gives 0.05.
     */
    public float getWatchVideoCredits(String placementId) {
        String s = remoteConfig.getString("free_credits_watch_video_specialV2");
        if (s.contains(placementId)) {
            try {
                JSONArray specialArr = new JSONArray(s);
                for (int i = 0; i < specialArr.length(); i++) {
                    JSONObject specialObj = specialArr.optJSONObject(i);
                    if (specialObj.has(placementId)) {
                        return Float.valueOf(specialObj.optString(placementId));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String watchVideoCredits = remoteConfig.getString("free_credits_watch_videoV2");
        return Float.valueOf(watchVideoCredits);
    }

    public int getWatchVideoCreditUnits(String placementId) {
        return CreditManager.toScaled(getWatchVideoCredits(placementId));
    }

    public float getInviteFriendsCredits() {
        String rewardCredits = remoteConfig.getString("free_credits_invite_friendsV2");
        return Float.valueOf(rewardCredits);
    }

    public int getInviteFriendsCreditUnits() {
        return CreditManager.toScaled(getInviteFriendsCredits());
    }

    public float getShareCredits() {
        String rewardCredits = remoteConfig.getString("free_credits_share_with_friendsV2");
        return Float.valueOf(rewardCredits);
    }

    public int getShareCreditUnits() {
        return CreditManager.toScaled(getShareCredits());
    }

    public float getMaxDailyCredits() {
        String maxCredits = remoteConfig.getString("free_credits_max_one_dayV2");
        return Float.valueOf(maxCredits);
    }

    public int getMaxDailyCreditUnits() {
        return CreditManager.toScaled(getMaxDailyCredits());
    }

    /**
     * Allowed ISO codes are every code in the price list, plus "CN" outside the dev channel when
     * it is absent and the user's phone is whitelisted.
     */
    private ArrayList<String> getAllowedCountryIsos() {
        ArrayList<Country> countries = getCountryPrices(JApplication.instance);
        ArrayList<String> isoCodes = new ArrayList<>();
        for (Country country : countries) {
            isoCodes.add(country.isoCode);
        }
        if (!AppUtils.isDevChannel(JApplication.instance)
                && !isoCodes.contains("CN") && isChinaWhitelisted()) {
            isoCodes.add("CN");
        }
        return isoCodes;
    }

    private boolean isChinaWhitelisted() {
        String whitelist = remoteConfig.getString("whitelist_to_display_china");
        // A plain substring match against the whole remote string; with no phone, the user is not
        // whitelisted.
        String phone = MtcUeDb.Mtc_UeDbGetPhone();
        // Plain substring match against the whole remote string; no phone is not whitelisted.
        return !TextUtils.isEmpty(phone) && whitelist.contains(phone);
    }

    private boolean isBlacklisted() {
        final String phone = MtcUeDb.Mtc_UeDbGetPhone();
        // An empty blacklist or an empty phone means not blacklisted; otherwise a plain substring
        // match decides.
        if (TextUtils.isEmpty(remoteConfig.getString("blacklist")) || TextUtils.isEmpty(phone)) {
            return false;
        }
        return remoteConfig.getString("blacklist").contains(phone);
    }

    public int getCountryFlagResId(String countryCode) {
        // "US" becomes "ic_us". getIdentifier returns 0 when no drawable has that name.
        String resourceName = "ic_" + countryCode.toLowerCase();
        return JApplication.instance.getResources().getIdentifier(resourceName, "drawable",
                JApplication.instance.getPackageName());
    }

    /**
     * Joins the display names of the allowed countries in allowed order, using Chinese punctuation
     * for zh locales. For example, [US, GB] gives "United States, United Kingdom." in English.
     * Names come from CountryManager.getCountries, not from the price list.
     */
    public String getCountryNamesText(Context context) {
        ArrayList<CountryManager.Country> countries = CountryManager.getCountries(context);
        ArrayList<String> allowedCountryISOs = getAllowedCountryIsos();
        StringBuilder countryNames = new StringBuilder();
        String localeString = AppUtils.getAppLocale().toString();
        String separator = (localeString.startsWith("zh") ? "，" : ", ");
        String end = (localeString.startsWith("zh") ? "。" : ".");

        for (int i = 0; i < allowedCountryISOs.size(); i++) {
            // findCountryByIso throws IllegalArgumentException for an allowed ISO code missing
            // from CountryManager's list, so one unknown code makes the whole method throw.
            countryNames.append(findCountryByIso(countries, allowedCountryISOs.get(i)).displayName);
            String term = (i == (allowedCountryISOs.size() - 1) ? end : separator);
            countryNames.append(term);
        }
        return countryNames.toString();
    }

    private CountryManager.Country findCountryByIso(List<CountryManager.Country> countries, String iso) {
        for (CountryManager.Country country : countries) {
            if (TextUtils.equals(iso, country.isoCode)) {
                return country;
            }
        }
        throw new IllegalArgumentException("findCountryByIso Error" + iso);
    }

    public boolean needsForceLogout(Context context) {
        // && binds tighter than ||, so a blacklisted phone forces logout whatever the version key
        // holds. Example: key "120" with version code 119 gives true.
        return !TextUtils.isEmpty(remoteConfig.getString("force_logout_up_version"))
                && Integer.valueOf(remoteConfig.getString("force_logout_up_version"))
                    > AppUtils.getVersionCode(context)
                || isBlacklisted();
    }

    /**
     * An update is forced only when the remote version is above the installed version code; an
     * empty key means no update.
     */
    public boolean needsForceUpdate(Context context) {
        return !TextUtils.isEmpty(remoteConfig.getString("force_update_to_version"))
                && Integer.valueOf(remoteConfig.getString("force_update_to_version"))
                    > AppUtils.getVersionCode(context);
    }

    public void fetchRemoteConfig() {
        // 1200 is the cache expiration in seconds: values fetched within the last 20 minutes are
        // reused instead of requesting new ones.
        remoteConfig.fetch(1200L)
                .addOnSuccessListener(v -> onFetchSuccess(v))
                .addOnFailureListener(e -> onFetchFailure(e));
    }

    private void onFetchSuccess(Void v) {
        // Activation comes first so that listeners read the new values when notified.
        activateConfig();
        notifyListeners();
        EventLogger.logRemoteConfigResult(true);
        updateEnvironmentRouter();
    }

    private static void onFetchFailure(Exception e) {
        Log.w("RemoteConfig", "Error fetching config: " + e.getMessage());
        EventLogger.logRemoteConfigResult(false);
    }

    private void activateConfig() {
        remoteConfig.activateFetched();
    }

    private void notifyListeners() {
        for (ConfigListener listener : listeners) {
            listener.onConfigChanged();
        }
    }

    // Picks the China or global router from the remote config and stores it when it changed.
    private void updateEnvironmentRouter() {
        logDebug("Environment router update start");
        Context context = JApplication.instance;
        int selectedRouterIndex;
        // The China router is chosen when the profile country code is "86", or when it is empty
        // and the device language is Chinese; && binds tighter than ||.
        if (TextUtils.equals(MtcProfDb.Mtc_ProfDbGetCountryCode(),
                "86")
                || TextUtils.isEmpty(MtcProfDb.Mtc_ProfDbGetCountryCode())
                && TextUtils.equals(Locale.getDefault().getLanguage(),
                Locale.CHINA.getLanguage())) {
            selectedRouterIndex = 1;
        } else {
            selectedRouterIndex = 0;
        }
        // Index 0 reads "router_1" and index 1 reads "router_86".
        String configRouter = remoteConfig.getString(selectedRouterIndex == 0 ?
                "router_1" : "router_86");
        // Inserts the configured value into the production router format string.
        String router = context.getResources().getString(R.string.production_router_format,
                configRouter);
        String storedRouter = EnvironmentConfig.getStoredString(context,
                EnvironmentConfig.getEnvironmentType(context),
                "environment_router");
        logDebug("Environment router info, ip:" + configRouter + " router:" + router
                + " formerRouter:" + storedRouter);
        // The write is skipped when nothing is configured and nothing is stored, or when the
        // formatted router equals the stored one. An empty config with a stored value still writes
        // the formatted string.
        if ((TextUtils.isEmpty(storedRouter) && TextUtils.isEmpty(configRouter))
                || TextUtils.equals(router, storedRouter)) {
            return;
        }
        EnvironmentConfig.putStoredString(context,
                EnvironmentConfig.getEnvironmentType(context),
                "environment_router",
                router);
        logDebug("Environment router updated: " + router);
    }

    private static void logDebug(String message) {
        DebugLog.logInfo(TAG, message);
    }

    /**
     * Always returns true.
     */
    public boolean isActive() {
        return true;
    }

}
