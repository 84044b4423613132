/*
 * Tests the Me tab and the screens it leads to, each test signing up a new user through AppHost
 * and closing everything afterwards. Helpers reach screens by clicking views or visible texts and
 * then run the host's clock. lastArchive reads the JSON logged under tag MtcAcv on each archive
 * commit, which is how feedback, country suggestions and ratings are checked. recordOnServer and
 * createFriend put data on the server side before the screens read it. Each test signs up a phone
 * number of its own.
 */
package global.juscall.android;

import static global.juscall.android.host.Views.click;
import static global.juscall.android.host.Views.find;
import static global.juscall.android.host.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.cyvabex.cloud.lemon.MtcCallDb;
import com.cyvabex.cloud.lemon.MtcPayment;
import com.cyvabex.cloud.lemon.MtcProvDb;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.login.VerifyActivity;
import com.cyvabex.login.VerifyHelpActivity;
import com.cyvabex.model.CountryManager;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcNotify;
import com.cyvabex.settings.AccountActivity;
import com.cyvabex.settings.AdvancedSettingsActivity;
import com.cyvabex.settings.EnvironmentActivity;
import com.cyvabex.settings.EnvironmentConfig;
import com.cyvabex.settings.FeedbackActivity;
import com.cyvabex.settings.VersionActivity;

import global.juscall.android.host.AppHost;
import global.juscall.android.main.MainActivity;
import global.juscall.android.main.MoneyFragment;
import global.juscall.android.purchase.BuyCreditActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.settings.AboutActivity;
import global.juscall.android.settings.SettingsActivity;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.UidHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Me tab and the screens it leads to, each job from a signed-up user as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MeJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own host, and closeAll ends
     * it.
     */
    private final AppHost host = new AppHost();

    /**
     * Logs out and closes every screen, so the next test starts as a fresh run. The SDK stand-in's
     * server lives on in this JVM, so each test signs up a number of its own.
     */
    @After
    public void closeAll() {
        host.close();
    }

    /** Turns home to the Me tab and returns its view. */
    static View meTab(AppHost host, MainActivity main) {
        // Looks for "Me" only inside the bottom navigation bar, then settles so the tab's fragment
        // exists before it is searched for.
        click(find(main.findViewById(R.id.bottom_navigation_bar), "Me"));
        host.settle();
        // The Me tab is the MoneyFragment among the activity's fragments, and callers search
        // inside its root view.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MoneyFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Me tab");
    }

    private View meTab(MainActivity main) {
        return meTab(host, main);
    }

    /**
     * Clicks and runs 300 ms of clock so that a started screen is created. Returns whatever is on
     * top, which may be the same screen.
     */
    private Activity open(View view) {
        click(view);
        return host.run(Duration.ofMillis(300));
    }

    /**
     * Same as above, but the view is found by its visible text anywhere on screen.
     */
    private Activity open(String text) {
        click(text);
        return host.run(Duration.ofMillis(300));
    }

    private String string(int id, Object... args) {
        return host.application().getString(id, args);
    }

    /** The last archive the SDK stand-in was given to commit (its JSON), or null. */
    static JSONObject lastArchive() throws Exception {
        // Each logged message holds the archive JSON from its first brace onward. Later commits
        // overwrite earlier ones, so only the last is parsed.
        String archive = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MtcAcv")) {
            archive = item.msg.substring(item.msg.indexOf('{'));
        }
        // Null when nothing has been committed since the log began; the refused country suggestion
        // depends on this.
        return archive == null ? null : new JSONObject(archive);
    }

    /** A payment the server records for the account on its own, unknown to the app until it asks. */
    static void recordOnServer(String product, String cost, String platform, long time) throws Exception {
        // The account id is built from the logged-in user's id type and id, so the order belongs
        // to this user. A random order id keeps repeated records apart.
        JSONObject order = new JSONObject()
                .put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()))
                .put("cost", cost).put("orderId", UUID.randomUUID().toString()).put("orderTime", String.valueOf(time))
                .put("platform", platform).put("product", product);
        MtcPayment.Mtc_PaymentRecord(0, order.toString());
    }

    @Test
    public void meTabShowsTheBalanceTheServerAnswersAndOpensItsScreens() throws Exception {
        // Signs a new number up; startSignedUp returns the home screen it lands on.
        MainActivity main = (MainActivity) host.startSignedUp("2015550111", "secret12");
        // Puts a checkin award of 2.5 on the server, then asks for the credit with a null
        // callback, so the Me tab opened next shows the balance the server answered, 25000.
        recordOnServer("checkin", "2.5", "award", System.currentTimeMillis());
        PaymentRecorder.getCredit(null);
        View me = meTab(main);

        assertEquals("25000", text(me, R.id.tv_balance));
        assertNotNull(find(me, string(R.string.Enter_referral_code)));
        assertEquals(string(R.string.Bonus_format, "5000"), text(me, R.id.tv_invite_credits));

        // Each entry is opened and then backed out of, so every open starts from home with the Me
        // tab showing.
        assertTrue(open(me.findViewById(R.id.iv_settings)) instanceof SettingsActivity);
        host.back();
        assertTrue(open(me.findViewById(R.id.iv_account)) instanceof AccountActivity);
        host.back();
        assertTrue(open(me.findViewById(R.id.view_credits)) instanceof BuyCreditActivity);
        host.back();
        assertTrue(open(find(me, string(R.string.Enter_referral_code))) instanceof PromotionCodeActivity);
        host.back();
        assertTrue(open(find(me, string(R.string.Pricing))) instanceof MyCreditsActivity);
        host.back();
        assertTrue(open(find(me, string(R.string.Support))) instanceof FeedbackActivity);
        host.back();

        // Invite friends opens nothing of its own: home turns to the invitation tab.
        assertTrue(open(find(me, string(R.string.Invite_friends))) instanceof MainActivity);
        // Page 2 of home's pager is the invitation tab.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void settingsOpenAccountAndAboutWhoseLinksAndVersionOpen() {
        MainActivity main = (MainActivity) host.startSignedUp("2015550112", "secret12");
        // Kept as the context for the intent that starts the other About screen below.
        Activity settings = open(meTab(main).findViewById(R.id.iv_settings));
        // Settings rows are found by their titles, Account and About.
        assertTrue(open("Account") instanceof AccountActivity);
        host.back();

        Activity about = open("About");
        assertTrue(about instanceof AboutActivity);
        assertEquals("v 1.0", text(about, R.id.tv_about_version));
        assertEquals(string(R.string.copyright), text(about, R.id.tv_copyright));
        // Checks the three links of whichever screen is on top.
        assertLinks();
        Activity version = open(about.findViewById(R.id.tv_about_version));
        assertTrue(version instanceof VersionActivity);
        assertNotNull(find("1.0 (10000) google"));
        assertTrue(open(string(R.string.Advanced)) instanceof AdvancedSettingsActivity);

        // The other About screen, which nothing in the app opens, shows and links the same.
        Activity other = host.start(new Intent(settings, com.cyvabex.settings.AboutActivity.class));
        assertEquals("v 1.0", text(other, R.id.tv_about_version));
        assertEquals(string(R.string.copyright), text(other, R.id.tv_copyright));
        assertLinks();
        assertTrue(open(other.findViewById(R.id.tv_about_version)) instanceof VersionActivity);
    }

    private void assertLinks() {
        // Parallel arrays: tapping links[i] must open urls[i].
        int[] links = {R.string.Legal, R.string.Terms_of_service, R.string.Privacy_policy};
        int[] urls = {R.string.legal_url, R.string.terms_url, R.string.privacy_url};
        for (int i = 0; i < links.length; i++) {
            // After each click, getNextStartedActivity pops the browser intent it started, and
            // settle finishes the click before the next link.
            click(string(links[i]));
            Intent browser = shadowOf(host.application()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(string(urls[i])), browser.getData());
            host.settle();
        }
    }

    /** Types into the edit-text preference dialog on screen and confirms it. */
    private void enter(String title, String value) {
        click(title);
        host.settle();
        // The preference dialog is found through its OK button, and its root view gives the
        // standard android.R.id.edit field.
        View dialog = find(string(android.R.string.ok)).getRootView();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        click(string(android.R.string.ok));
        host.settle();
    }

    @Test
    public void advancedSettingsWriteTheSdkMediaOptionsAndTheEnvironmentIsKeptForTheNextStart() {
        host.startSignedUp("2015550113", "secret12");
        // Sets the bitrate in the SDK before the screen opens, so the screen must show the SDK's
        // value, 300.
        MtcCallDb.Mtc_CallDbSetVideoArsFixBitrate(300);
        // Opens the version screen directly; Advanced is reached from it.
        host.start(new Intent(host.application(), VersionActivity.class));
        Activity advanced = open(string(R.string.Advanced));
        assertTrue(advanced instanceof AdvancedSettingsActivity);
        assertNotNull("the SDK's bitrate", find("300"));
        assertFalse(MtcCallDb.Mtc_CallDbGetAudioRed());

        // RED and TCP mode each flip one SDK flag, checked below with the others.
        click("RED");
        click("TCP mode");
        // A cleared field is not taken: the SDK and the screen keep 300.
        enter("Fixed bit rate", "");
        assertEquals(300, MtcCallDb.Mtc_CallDbGetVideoArsFixBitrate());
        assertNotNull(find("300"));
        enter("Fixed bit rate", "800");
        // SRTP opens a choice list. Picking "RTP and RTCP encrypted" sets crypto type 1 and RTCP
        // encryption.
        click("SRTP");
        host.settle();
        click("RTP and RTCP encrypted");
        host.settle();
        assertTrue(MtcCallDb.Mtc_CallDbGetAudioRed());
        assertTrue(MtcProvDb.Mtc_ProvDbGetArcTcpMode());
        assertEquals(800, MtcCallDb.Mtc_CallDbGetVideoArsFixBitrate());
        assertEquals(1, MtcCallDb.Mtc_CallDbGetSrtpCryptoType());
        assertTrue(MtcCallDb.Mtc_CallDbGetSrtpEncryptRtcp());

        // Opened again, the screen shows what the SDK now holds.
        host.back();
        open(string(R.string.Advanced));
        assertNotNull(find("800"));
        assertNotNull(find("RTP and RTCP encrypted"));

        Activity environment = open(string(R.string.Environment));
        assertTrue(environment instanceof EnvironmentActivity);
        // The type is switched to Development before editing, so the app key, router and entry
        // typed next are read back below for type 1.
        click("Environment type");
        host.settle();
        click("Development");
        host.settle();
        enter("App key", "dev-app-key");
        enter("Router", "tcp:router.dev.example:9851");
        enter("Access entry", "entry.dev.example:443");
        assertNotNull(find("Development"));
        assertNotNull(find("dev-app-key"));

        // What the next start hands the SDK.
        assertEquals(1, EnvironmentConfig.getEnvironmentType(environment));
        assertEquals("dev-app-key", EnvironmentConfig.getAppKey(environment));
        assertEquals("tcp:router.dev.example:9851", EnvironmentConfig.getRouter(environment));
        assertEquals("entry.dev.example:443", EnvironmentConfig.getAccessEntry(environment));

        // Back in production, the router field offers production's router, not development's.
        click("Environment type");
        host.settle();
        click("Production");
        host.settle();
        click("Router");
        host.settle();
        // The Router dialog's field is compared with what is stored for type 0, and cancel closes
        // it without a change.
        View dialog = find(string(android.R.string.ok)).getRootView();
        assertEquals(EnvironmentConfig.getStoredString(environment, 0, "environment_router"),
                ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString());
        click(string(android.R.string.cancel));
    }

    @Test
    public void feedbackFromSupportCommitsTheArchiveThanksAndKeepsTheContact() throws Exception {
        MainActivity main = (MainActivity) host.startSignedUp("2015550114", "secret12");
        View me = meTab(main);
        Activity feedback = open(find(me, string(R.string.Support)));

        // An empty text is refused.
        click(feedback.findViewById(R.id.send));
        host.settle();
        // The refusal is a dialog asking to describe the issue. OK on it leaves the feedback
        // screen open.
        assertNotNull(find(string(R.string.Describe_the_issue_your_encountered)));
        click(string(R.string.OK));
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_txt)).setText("Calls drop");
        ((EditText) feedback.findViewById(R.id.contact_info)).setText("me@mail.example");
        ((EditText) feedback.findViewById(R.id.contact_city)).setText("Austin");
        ((EditText) feedback.findViewById(R.id.contact_carrier)).setText("Acme");
        // An empty file in the SDK's crash directory, so the commit has a crash file to send and
        // then remove. createNewFile returns false and fails the assertion if the file already
        // exists.
        File crash = new File(MtcDelegate.getCrashDir(), "crash.txt");
        crash.getParentFile().mkdirs();
        assertTrue(crash.createNewFile());
        click(feedback.findViewById(R.id.send));
        // Sending goes back to home within 500 ms of clock.
        assertTrue(host.run(Duration.ofMillis(500)) instanceof MainActivity);

        assertEquals(string(R.string.Thank_you_for_your_report), ShadowToast.getTextOfLatestToast());
        // The memo is the text, a blank line, then each contact field wrapped in # on its own
        // line.
        assertEquals("Calls drop\n\n#me@mail.example#\n#Austin#\n#Acme#", lastArchive().getString("Memo"));
        assertFalse("the committed archive's crash files are removed", crash.getParentFile().exists());

        // When reopened, the issue text is empty but the contact, city and carrier are kept from
        // the last send.
        feedback = open(find(me, string(R.string.Support)));
        assertEquals("", text(feedback, R.id.feedback_txt));
        assertEquals("me@mail.example", text(feedback, R.id.contact_info));
        assertEquals("Austin", text(feedback, R.id.contact_city));
        assertEquals("Acme", text(feedback, R.id.contact_carrier));
    }

    @Test
    public void feedbackFromTheLoginHelpIsTaggedWithTheDeviceAndGoesBackToTheCode() throws Exception {
        host.startSignedUp("2015550115", "secret12");
        // Opened directly with a zero countdown, and with the code coming by SMS rather than
        // voice.
        Activity help = host.start(new Intent(host.application(), VerifyHelpActivity.class)
                .putExtra("extra_count_down", 0).putExtra("extra_receive_by_voice", false));
        // The negative button is tapped twice with a second of clock between, and the screen the
        // second tap opens is feedback.
        click(help.findViewById(R.id.btn_negative));
        host.run(Duration.ofSeconds(1));
        Activity feedback = open(help.findViewById(R.id.btn_negative));
        assertTrue(feedback instanceof FeedbackActivity);

        String tag = "#" + string(R.string.Didnt_receive_code) + "#";
        // Prefilled with the tag for not receiving a code, followed by a space.
        assertEquals(tag + " ", text(feedback, R.id.feedback_txt));
        assertTrue(feedback.findViewById(R.id.contact_city).isShown());
        assertTrue(feedback.findViewById(R.id.contact_carrier).isShown());
        ((EditText) feedback.findViewById(R.id.contact_carrier)).setText("Acme");
        click(feedback.findViewById(R.id.send));
        Activity top = host.run(Duration.ofMillis(500));

        // Sending from the login help goes back to the verify screen rather than home, and it
        // finishes the feedback screen.
        assertTrue(top instanceof VerifyActivity);
        assertTrue(feedback.isFinishing());
        // The memo holds the prefilled text, the carrier and the device id, each field in #. No
        // contact or city line appears, as those were left empty.
        assertEquals(tag + " \n#Acme#\n#" + MtcDelegate.getDeviceId() + "#", lastArchive().getString("Memo"));
    }

    @Test
    public void pricingListsTheCountriesOpensTheirPricesAndTakesMoreCountries() throws Exception {
        MainActivity main = (MainActivity) host.startSignedUp("2015550116", "secret12");
        Activity pricing = open(find(meTab(main), string(R.string.Pricing)));
        // The pricing list names seven countries and a row for more countries.
        for (String country : new String[]{"Canada", "United States", "United Kingdom", "Germany", "Mexico",
                "Philippines", "India", string(R.string.More_countries)}) {
            assertNotNull(country, find(country));
        }

        Activity price = open("United Kingdom");
        assertTrue(price instanceof CountryPriceActivity);
        assertEquals(string(R.string.World_Credits_to_format, "United Kingdom"), text(price, R.id.tv_world_credits));
        // United Kingdom costs 500 a minute on mobile and 200 on landline. The default pack's
        // minutes, 200 and 500, are consistent with a pack of 100000 credits.
        assertEquals("500/min", text(price, R.id.tv_mobile_price));
        assertEquals("200/min", text(price, R.id.tv_landline_price));
        assertEquals("200 min", text(price, R.id.tv_mobile_minutes));
        assertEquals("500 min", text(price, R.id.tv_landline_minutes));
        assertEquals(string(R.string.Mobile), text(price, R.id.tv_mobile));
        assertNotNull(find("Landline"));
        assertNotNull(find("Mobile"));
        assertTrue(open(price.findViewById(R.id.btn_learn_more)) instanceof BuyCreditActivity);
        // Two backs: off the buy screen, then off the price screen, back to the pricing list.
        host.back();
        host.back();

        click(string(R.string.More_countries));
        host.settle();
        // The suggestion dialog is found by its prompt text.
        View dialog = find(string(R.string.Write_country_blow)).getRootView();
        EditText name = ((TextInputLayout) dialog.findViewById(R.id.input_more_country)).getEditText();
        name.setText("Atlantis");
        click(string(R.string.Send));
        host.settle();
        // An unknown name is refused with a message and nothing is committed, so lastArchive is
        // still null in this test.
        assertNotNull(find(string(R.string.Invalid_country)));
        assertNull(lastArchive());

        name.setText("Peru");
        click(string(R.string.Send));
        host.settle();
        // A known country name closes the dialog, thanks the person and commits "#Peru#" as the
        // memo, leaving the pricing list on top.
        assertNull(find(string(R.string.Write_country_blow)));
        assertEquals(string(R.string.Thank_you_for_your_suggestion), ShadowToast.getTextOfLatestToast());
        assertEquals("#Peru#", lastArchive().getString("Memo"));
        assertTrue(pricing == host.top());
    }

    @Test
    public void minutesPerPackRoundUpAndEqualPricesShareOneRow() {
        Context context = host.application();
        // The first two entries of the parsed price list, read from the config defaults.
        CountryManager.Country canada = RemoteConfig.getInstance().getCountryPrices(context).get(0);
        CountryManager.Country unitedStates = RemoteConfig.getInstance().getCountryPrices(context).get(1);

        // Started directly, with the country passed as an extra.
        Activity price = host.start(new Intent(context, CountryPriceActivity.class).putExtra("country", canada));
        assertEquals("120/min", text(price, R.id.tv_mobile_price));
        assertEquals("100/min", text(price, R.id.tv_landline_price));
        String[] packs = {"$5", "$10", "$25"};
        // Minutes round up. At 120 a minute, the $5 pack's 50000 credits are 416.7 minutes, shown
        // as 417; $10 gives 833.3, shown as 834; $25 gives 2083.3, shown as 2084.
        String[] mobile = {"417 min", "834 min", "2084 min"};
        String[] landline = {"500 min", "1000 min", "2500 min"};
        for (int i = 0; i < packs.length; i++) {
            click(packs[i]);
            assertEquals(packs[i], mobile[i], text(price, R.id.tv_mobile_minutes));
            assertEquals(packs[i], landline[i], text(price, R.id.tv_landline_minutes));
        }
        // Mobile and landline prices differ, so the landline row shows.
        assertTrue(price.findViewById(R.id.ll_landline_price).isShown());

        price = host.start(new Intent(context, CountryPriceActivity.class).putExtra("country", unitedStates));
        // United States has equal prices, so a single row titled Landline and mobile shows and the
        // landline row is hidden.
        assertEquals(string(R.string.Landline_and_mobile), text(price, R.id.tv_mobile));
        assertEquals("1000 min", text(price, R.id.tv_mobile_minutes));
        assertFalse(price.findViewById(R.id.ll_landline_price).isShown());

        // A country without its two carrier prices shows no minute count.
        CountryManager.Country unpriced = new CountryManager.Country();
        unpriced.displayName = "Peru";
        unpriced.isoCode = "PE";
        unpriced.carriers = new ArrayList<>();
        // With an empty carrier list, neither price is known.
        price = host.start(new Intent(context, CountryPriceActivity.class).putExtra("country", unpriced));
        assertEquals("", text(price, R.id.tv_mobile_minutes));
    }

    /**
     * The friend's number; createFriend gives it the password friend12.
     */
    private static final String FRIEND = "+12015550188";

    /**
     * Callback for the auth-code request. It reads the code under MtcUeAuthCodeKey from the JSON
     * answer and creates the friend's account with it; an answer without that key fails the test.
     */
    private static void createFriend(String authCodeAnswer) {
        try {
            String code = new JSONObject(authCodeAnswer).getString("MtcUeAuthCodeKey");
            MtcUe.Mtc_UeCreateWithAuthCode(0, code, 1, FRIEND, "friend12");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void promotionCodeIsRecordedSetsTheInviterAndHidesItsRowAndARejectedCodeSaysSo() throws Exception {
        // A friend with an account of his own, made before this user signs up.
        MtcUe.Mtc_UeRequestClientAuthCode(2, MtcNotify.addCallback((name, c, info) -> createFriend(info)), 1,
                FRIEND, 300);
        // Lets the request answer and the callback create the friend before this user signs up, so
        // the friend's uid comes just before this user's.
        host.settle();
        MainActivity main = (MainActivity) host.startSignedUp("2015550117", "secret12");
        // The uid has the form "uid_" plus a number, and substring(4) drops the prefix.
        String ownUid = MtcUeDb.Mtc_UeDbGetUid();
        String ownCode = UidHasher.getUidHash();
        // The server numbers its accounts in turn: the friend's came just before.
        MtcUeDb.Mtc_UeDbSetUid("uid_" + (Integer.parseInt(ownUid.substring(4)) - 1));
        // The hash follows the uid stored in the SDK, so storing the friend's uid for a moment
        // yields the friend's code; the user's own uid is restored next.
        String friendCode = UidHasher.getUidHash();
        MtcUeDb.Mtc_UeDbSetUid(ownUid);

        View me = meTab(main);
        Activity promotion = open(find(me, string(R.string.Enter_referral_code)));
        EditText code = ((TextInputLayout) promotion.findViewById(R.id.layout_text_input)).getEditText();
        // The user's own code is rejected: a failure toast, the screen stays with submit enabled,
        // and no inviter is kept.
        code.setText(ownCode);
        click(promotion.findViewById(R.id.btn_submit));
        host.run(Duration.ofMillis(300));
        assertEquals(string(R.string.Verification_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(promotion == host.top());
        assertTrue(promotion.findViewById(R.id.btn_submit).isEnabled());
        assertTrue(android.text.TextUtils.isEmpty(CreditManager.getInviter()));

        // The friend's code succeeds. It goes home, sets the inviter, and the Me tab drops its
        // referral row while Pricing stays.
        code.setText(friendCode);
        click(promotion.findViewById(R.id.btn_submit));
        assertTrue(host.run(Duration.ofMillis(300)) instanceof MainActivity);
        assertEquals(string(R.string.Verification_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals(friendCode, CreditManager.getInviter());
        assertNull(find(me, string(R.string.Enter_referral_code)));
        assertNotNull(find(me, string(R.string.Pricing)));
    }

    @Test
    public void freeCreditsHubPaysAWatchedVideoAndOpensInviteAndShare() throws Exception {
        host.startSignedUp("2015550118", "secret12");
        Activity free = host.start(new Intent(host.application(), FreeCreditsActivity.class));
        // A new user's hub shows a daily cap of 10000, nothing earned yet, and bonuses of 5000 per
        // invite and 1000 per share.
        assertEquals("10000", text(free, R.id.tv_today_max));
        assertEquals("0", text(free, R.id.tv_total_earned));
        assertEquals(string(R.string.Bonus_format, "5000"), text(free, R.id.tv_invite_friends_status));
        assertEquals(string(R.string.Bonus_format, "1000"), text(free, R.id.tv_share_with_friends_status));

        // One watched video pays 500 credits after three seconds of clock.
        click(free.findViewById(R.id.rl_watch_video));
        host.run(Duration.ofSeconds(3));
        assertEquals(500, CreditManager.getCreditCount());
        click(free.findViewById(R.id.rl_app_wall));
        host.run(Duration.ofSeconds(3));
        assertEquals("no offer completed, nothing paid", 500, CreditManager.getCreditCount());

        Activity invite = open(free.findViewById(R.id.rl_invite_friends));
        // The code shown and shared is the hash of this user's uid.
        String code = UidHasher.getUidHash();
        assertEquals(code, text(invite, R.id.id_code));
        assertEquals(string(R.string.Share_your_promotion_code_description, "5000"), text(invite, R.id.tv_summary));
        click(invite.findViewById(R.id.btn_share));
        host.settle();
        // More in the share dialog opens the system chooser, whose wrapped intent carries text
        // containing the code.
        click(string(R.string.More));
        Intent chooser = shadowOf(host.application()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        host.settle();
        host.back();

        Activity shareWith = open(free.findViewById(R.id.rl_share_with_friends));
        assertEquals(code, text(shareWith, R.id.tv_promotion_code));
        assertEquals(string(R.string.Get_c_format, "1000"), text(shareWith, R.id.tv_facebook_get));
        assertTrue(shareWith.findViewById(R.id.share_twitter_cardview).isShown());
        click(shareWith.findViewById(R.id.btn_copy));
        assertEquals(string(R.string.Copy_successfully), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) shareWith.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Tapping Twitter starts the Twitter app. After the person leaves for 10 s, the Twitter
        // card hides for the day and the Facebook card still shows.
        click(shareWith.findViewById(R.id.share_twitter_inner));
        assertEquals("com.twitter.android", shadowOf(host.application()).getNextStartedActivity().getPackage());
        host.leave(Duration.ofSeconds(10));
        assertFalse("shared today", shareWith.findViewById(R.id.share_twitter_cardview).isShown());
        assertTrue(shareWith.findViewById(R.id.share_facebook_cardview).isShown());
        host.back();

        // Back on the hub, today's total counts the video.
        assertEquals("500", text(free, R.id.tv_total_earned));

        // Videos in one visit: each counts toward the day's cap of 10000, which the last one meets.
        for (int video = 0; video < 20; video++) {
            // With 500 already earned, twenty more videos at 500 would make 10500, but the count
            // stops at the cap of 10000.
            click(free.findViewById(R.id.rl_watch_video));
            host.run(Duration.ofSeconds(3));
        }
        assertEquals(10000, CreditManager.getCreditCount());
        assertEquals("10000", text(free, R.id.tv_total_earned));
    }

    @Test
    public void fiveStarRatingOpensTheStoreAndSubmitsThePickedImage() throws Exception {
        host.startSignedUp("2015550119", "secret12");
        Activity free = host.start(new Intent(host.application(), FreeCreditsActivity.class));
        click(free.findViewById(R.id.rl_five_stars));
        host.settle();
        // The rating dialog is found through its Cancel text. Submit starts disabled until an
        // image is picked.
        View dialog = find(string(R.string.Cancel)).getRootView();
        View submit = dialog.findViewById(R.id.btn_submit);
        assertFalse(submit.isEnabled());

        // The first step opens the store listing at the market URL.
        click(dialog.findViewById(R.id.rl_first_step));
        Intent store = shadowOf(host.application()).getNextStartedActivity();
        assertEquals(Uri.parse(string(R.string.juscall_market_url)), store.getData());
        host.settle();

        // A 720 by 1280 PNG written to the cache, used as the picked screenshot.
        File picked = new File(host.application().getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(dialog.findViewById(R.id.iv_upload));
        Intent chooser = shadowOf(host.application()).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        host.settle();
        // Delivers the chooser's result to the hub activity, as if the person had picked the file.
        shadowOf(free).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Picasso decodes on threads of its own, in real time.
        for (int i = 0; i < 300 && !submit.isEnabled(); i++) {
            host.run(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(submit.isEnabled());

        click(submit);
        host.settle();
        // Submitting saves the image as five_stars.jpg in a free_credits folder under the log
        // directory. It commits an archive with memo five_stars and that folder as its first path,
        // closes the dialog and sets the status to Waiting.
        File image = new File(MtcDelegate.getLogDir() + File.separator + "free_credits", "five_stars.jpg");
        assertTrue(image.exists());
        JSONObject archive = lastArchive();
        assertEquals("five_stars", archive.getString("Memo"));
        assertEquals(image.getParent(), archive.getJSONArray("Paths").getString(0));
        assertFalse(dialog.isShown());
        assertEquals(string(R.string.Waiting), text(free, R.id.tv_status));
    }
}
