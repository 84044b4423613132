/*
 * Runs the main screens through one AppHost under Robolectric. Each test signs up a number of its
 * own and seeds data as Realm call logs or contacts-provider rows. It then drives views with
 * clicks, swipes and dialog choices, and asserts on text, the pager position and the activity on
 * top. host.settle drains the main looper after each action because the app answers taps with
 * posted work; host.run moves time on for animations, and pause gives the contacts loader real
 * time. The helpers read only the RecyclerView children currently bound, so they see just the rows
 * laid out on screen.
 */
package global.juscall.android.main;

import static global.juscall.android.host.Views.find;
import static global.juscall.android.host.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.resources.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import global.juscall.android.call.CallActivity;
import global.juscall.android.call.CallDetailsActivity;
import global.juscall.android.contacts.ContactsLoader;
import global.juscall.android.contacts.ExpectantLoader;
import global.juscall.android.host.AppHost;
import global.juscall.android.host.Windows;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The home jobs as a signed-up person does them (home, the calls tab, contacts, the dialpad, call
 * details), then the rules the dialpad and call details rest on: the country of a number and the
 * price per minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class HomeJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host, which closeAll
     * closes afterwards.
     */
    private final AppHost host = new AppHost();

    @Test
    public void homeSwitchesTabsByBarSwipeAndEventsShowsTheBannerAndTheGuideOnce() {
        // signedUp returns the activity shown after sign-up, which must be the home screen.
        Activity home = signedUp("4155550121");
        assertTrue(home instanceof MainActivity);
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        View banner = home.findViewById(R.id.ad_banner_container);
        // Home opens on page 0, the only tab checked here to carry the banner and the native ad.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(banner.isShown());
        assertTrue(home.findViewById(R.id.native_ad_title).isShown());

        // The guide: three steps, each closed by "I know".
        assertNotNull(find(home.getWindow().getDecorView(), "Tap here to open the dialpad and call any number."));
        for (int step = 0; step < 3; step++) {
            find(home.getWindow().getDecorView(), "I know").performClick();
            host.settle();
        }
        assertNull(find(home.getWindow().getDecorView(), "I know"));

        BottomNavigationBar bar = (BottomNavigationBar) home.findViewById(R.id.bottom_navigation_bar);
        // The bar's children are indexed like the pager's pages, so child 3 selects page 3.
        bar.getChildAt(3).performClick();
        host.settle();
        assertEquals(3, pager.getCurrentItem());
        // A left-to-right drag moves a ViewPager to the previous page, 3 to 2.
        swipeRight(pager);
        // run rather than settle: the page scroll animates over time, and one second lets it end
        // before the current item is read.
        host.run(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
        assertFalse(banner.isShown()); // the invitation tab has no banner
        bar.getChildAt(0).performClick();
        host.settle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(banner.isShown());

        // EventBus posts switch tabs without the bar: the credits event leads to page 1, the
        // invitation event to page 2.
        EventBus.getDefault().post(new Models.ShowCreditsTabEvent());
        host.settle();
        assertEquals(1, pager.getCurrentItem());
        EventBus.getDefault().post(new Models.ShowInvitationTabEvent());
        host.settle();
        assertEquals(2, pager.getCurrentItem());

        // The calls, credits, invitation and me tabs' views made again, the fragments kept: each
        // new view hears the balance.
        android.support.v4.app.FragmentManager fragments = ((MainActivity) home).getSupportFragmentManager();
        List<android.support.v4.app.Fragment> tabs = new ArrayList<>();
        for (android.support.v4.app.Fragment tab : fragments.getFragments()) {
            if (tab instanceof CallLogFragment || tab instanceof CreditsFragment || tab instanceof InvitationFragment
                    || tab instanceof MoneyFragment) {
                // commitNowAllowingStateLoss runs each transaction at once, so the tab's view is
                // rebuilt before the loop moves to the next fragment.
                fragments.beginTransaction().detach(tab).commitNowAllowingStateLoss();
                fragments.beginTransaction().attach(tab).commitNowAllowingStateLoss();
                tabs.add(tab);
            }
        }
        // Exactly four tabs must match; the asserts below take index 1 as credits and index 3 as
        // me, the order in which getFragments lists them.
        assertEquals(4, tabs.size());
        // A credit of 2.0 shows as 20000, the same factor seen in the calls tab, where 1.0 shows
        // as 10000.
        CreditManager.setCredit(2.0F);
        host.settle();
        assertEquals("20000", text(tabs.get(1).getView(), R.id.tv_credits));
        assertEquals("20000", text(tabs.get(3).getView(), R.id.tv_balance));

        bar.getChildAt(0).performClick();
        host.settle();
        // Closing the home tab's ad hides the banner container with it.
        home.findViewById(R.id.close).performClick();
        host.settle();
        assertFalse(banner.isShown());

        // Home again: the guide stays away.
        home.finish();
        // A new MainActivity instance shows no guide, so finishing the guide is remembered beyond
        // one activity.
        Activity again = host.start(new Intent(home, MainActivity.class));
        assertNull(find(again.getWindow().getDecorView(), "I know"));
    }

    @Test
    public void callsTabGroupsTheLogByDayAndItsRowsOpenDetailsDeleteWithUndoAndCall() {
        Activity home = signedUp("4155550122");
        // Times are relative to now: ids 2 and 3 are seconds old, id 4 is a day old, and ids 1 and
        // 5 are three and five days old.
        long now = System.currentTimeMillis();
        long day = 24 * 3600 * 1000L;
        writeLogs(log(1, "+14155550100", "Ann", now - 3 * day), log(2, "+442071234567", "Bob", now - 2000),
                log(3, "+14155550100", "Ann", now - 1000), log(4, "+919876543210", "Raj", now - day),
                log(5, "+639171234567", "Lia", now - 5 * day));
        View tab = home.findViewById(R.id.coordinator_layout);
        // One row per number, placed by its latest call and newest first: Ann's calls at 1 second
        // and 3 days make a single Today row above Bob's 2-second call, leaving only Lia for
        // Older.
        assertEquals(Arrays.asList("Today", "Ann", "Bob", "Yesterday", "Raj", "Older", "Lia"), rows(tab));

        // The balance, and the credits popup for the latest number's country.
        PaymentRecorder.recordFreePayment("test", 1.0F, null);
        host.settle();
        TextView credits = (TextView) tab.findViewById(R.id.tv_credits);
        assertEquals("10000", credits.getText().toString());
        credits.performClick();
        host.settle();
        // The popup is its own window, topmost after the tap, so it is the last of the
        // bottom-first roots.
        View popup = last(Windows.visibleRoots());
        assertEquals("US", ((TextView) popup.findViewById(R.id.tv_country_iso)).getText().toString());
        assertEquals("100 min", ((TextView) popup.findViewById(R.id.tv_minutes)).getText().toString());
        // Get credits closes the popup and moves the pager to page 1; going back to page 0 puts
        // the calls tab's views on screen again.
        popup.findViewById(R.id.tv_get_credits).performClick();
        host.settle();
        assertFalse(popup.isAttachedToWindow());
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        host.settle();

        // The lucky draw loads its page.
        assertTrue(tab.findViewById(R.id.layout_lucky_guy).isShown());
        // The URL is read from the WebView's shadow, which records the load without running the
        // page.
        assertEquals("file:///android_asset/index.html#/luckdraw",
                shadowOf((android.webkit.WebView) tab.findViewById(R.id.layout_lucky_guy)
                        .findViewById(R.id.webView)).getLastLoadedUrl());

        // The search box asks for the contacts, then opens them; the dialpad icon opens the dialpad.
        tab.findViewById(R.id.tv_search_contacts).performClick();
        host.settle();
        // With the contacts permission granted, the search box's request goes on to
        // ContactsActivity, which answerPermissions returns.
        assertTrue(host.answerPermissions(true) instanceof ContactsActivity);
        // back returns to home, so the dialpad icon is tapped there.
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        tab.findViewById(R.id.iv_dialpad).performClick();
        host.settle();
        assertTrue(host.top() instanceof DialpadActivity);
        // finish takes effect only once the looper runs, hence the settle before the next top()
        // check.
        host.top().finish();
        host.settle();

        // Long press: details of Ann's calls.
        row(tab, "Ann").performLongClick();
        // Item 0 of the long-press menu opens details; item 1, used below, deletes the row.
        chooseItem(0);
        Activity details = host.top();
        assertTrue(details instanceof CallDetailsActivity);
        assertEquals("Ann", ((TextView) details.findViewById(R.id.call_details_name)).getText().toString());
        details.finish();
        host.settle();

        // Long press: delete Bob's row, then undo.
        row(tab, "Bob").performLongClick();
        chooseItem(1);
        // The row goes at once, before any undo; Undo is a view inside the tab, found by its text.
        assertEquals(Arrays.asList("Today", "Ann", "Yesterday", "Raj", "Older", "Lia"), rows(tab));
        find(tab, "Undo").performClick();
        host.settle();
        assertEquals(Arrays.asList("Today", "Ann", "Bob", "Yesterday", "Raj", "Older", "Lia"), rows(tab));

        // An account the server marks as fake may not call.
        String userType = CreditManager.getUserType();
        CreditManager.setUserType("2");
        // This class's click performs the click on the row itself and then settles.
        click(row(tab, "Ann"));
        assertEquals(host.application().getString(R.string.Fake_user_description),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        CreditManager.setUserType(userType);

        // A tap calls Ann: the call options, the microphone, then the call screen.
        row(tab, "Ann").performClick();
        host.settle();
        // The latest dialog holds the call options; its positive button asks for the microphone,
        // which answerPermissions grants.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Activity call = host.answerPermissions(true);
        assertTrue(call instanceof CallActivity);
        // The extras give the call screen the contact's name and the screen the call was placed
        // from.
        assertEquals("Ann", call.getIntent().getStringExtra("name"));
        assertEquals("CallLog", call.getIntent().getStringExtra("from"));
    }

    @Test
    public void contactsListsThePhonesContactsByNameWithLettersSearchesAndOpensDetails() {
        Activity home = signedUp("4155550124");
        // Zoe's and Wang's raw contact ids are kept for deleting later; "Me" has the account's own
        // number, +1 415-555-0124, and must stay out of the list.
        long zoe = addContact("Zoe Young", "+1 415-555-0199");
        long wang = addContact("\u738b\u4f1f", "+86 138 0013 8000");
        addContact("Adam Smith", "+44 20 7123 4567");
        addContact("Me", "+1 415-555-0124");
        boolean[] heard = new boolean[1];
        // A one-element array lets the lambda set a flag, since captured locals must be
        // effectively final.
        ExpectantLoader.Listener listener = changed -> heard[0] = true;
        ContactsLoader.getInstance().addListener(listener);
        View contacts = openContacts(home);
        // Removing the listener keeps the singleton loader from holding this test's lambda into
        // later tests.
        ContactsLoader.getInstance().removeListener(listener);
        assertTrue(heard[0]); // the loader tells its listeners once loaded
        RecyclerView list = (RecyclerView) contacts.findViewById(R.id.recycler_view);
        // The non-Latin name sorts under W between Adam and Zoe, and the query "wang" finds it
        // below, so sorting and search both treat it by those letters.
        assertEquals(Arrays.asList("Adam Smith", "\u738b\u4f1f", "Zoe Young"), texts(list, R.id.tv_name));
        // Countries follow each number's dial code: +44, +86 and +1 415.
        assertEquals(Arrays.asList("United Kingdom", "China", "United States"), texts(list, R.id.tv_country));
        // The adapter gives one fast-scroll letter per position: A, W and Z for the three rows.
        FastScrollRecyclerView.SectionedAdapter letters = (FastScrollRecyclerView.SectionedAdapter) list.getAdapter();
        assertEquals(Arrays.asList("A", "W", "Z"),
                Arrays.asList(letters.getSectionName(0), letters.getSectionName(1), letters.getSectionName(2)));

        SearchView search = (SearchView) findType(contacts, SearchView.class);
        // setQuery with submit false filters as typing does; settle lets the filtered list bind.
        search.setQuery("wang", false);
        host.settle();
        assertEquals(Arrays.asList("\u738b\u4f1f"), texts(list, R.id.tv_name));
        search.setQuery("Zoe", false);
        host.settle();
        assertEquals(Arrays.asList("Zoe Young"), texts(list, R.id.tv_name));
        // "207123" finds the number stored as "+44 20 7123 4567", so matching ignores the spaces.
        search.setQuery("207123", false);
        host.settle();
        assertEquals(Arrays.asList("Adam Smith"), texts(list, R.id.tv_name));

        // The invite bar hides and shows when asked.
        View invite = contacts.findViewById(R.id.invite_friends);
        assertTrue(invite.isShown());
        // The contacts fragment sits in the content container of the activity now on top.
        ContactsFragment fragment = (ContactsFragment) ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.setInviteVisible(false);
        assertFalse(invite.isShown());
        fragment.setInviteVisible(true);
        assertTrue(invite.isShown());

        // A contact deleted on the phone leaves the list; one added as another goes takes its place.
        search.setQuery("", false);
        ContentResolver resolver = host.application().getContentResolver();
        // The app must notice a provider change on its own; namesOnce polls because the reload is
        // not immediate.
        resolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, zoe), null, null);
        List<String> left = Arrays.asList("Adam Smith", "\u738b\u4f1f");
        assertEquals(left, namesOnce(list, left));
        resolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, wang), null, null);
        // Wang leaves and Bob Brown arrives within the same reload wait, and the list must end at
        // Adam and Bob.
        addContact("Bob Brown", "+1 212-555-0188");
        List<String> now = Arrays.asList("Adam Smith", "Bob Brown");
        assertEquals(now, namesOnce(list, now));

        ((View) list.getChildAt(0).findViewById(R.id.tv_name).getParent()).performClick();
        host.settle();
        Activity details = host.top();
        assertTrue(details instanceof CallDetailsActivity);
        assertEquals("Adam Smith", ((TextView) details.findViewById(R.id.call_details_name)).getText().toString());
        assertEquals("+442071234567", ((TextView) details.findViewById(R.id.call_details_number)).getText().toString());
    }

    @Test
    public void dialpadTypesWithTonesDetectsCountryAndNameTakesAPickedCountryAndCalls() {
        Activity home = signedUp("4155550123");
        // openContacts waits until the list has rows, so Dana is loaded by the time her digits are
        // typed on the pad.
        addContact("Dana", "+1 416-555-1234");
        openContacts(home);
        host.back();
        home.findViewById(R.id.iv_dialpad).performClick();
        host.settle();
        Activity pad = host.top();
        assertTrue(pad instanceof DialpadActivity);
        TextView number = (TextView) pad.findViewById(R.id.dialpad_txt);
        TextView country = (TextView) pad.findViewById(R.id.dialpad_country);
        TextView name = (TextView) pad.findViewById(R.id.tv_name);
        // The pad starts with the dial code of the account's +1 number.
        assertEquals("+1", digits(number));
        assertEquals("United States", country.getText().toString());

        // Resetting the recorded tones makes the count below cover only these ten key presses.
        ShadowToneGenerator.reset();
        press(pad, "4165551234");
        assertEquals("+14165551234", digits(number));
        assertEquals("Canada", country.getText().toString());
        assertEquals("Dana", name.getText().toString());
        assertEquals(10, ShadowToneGenerator.getPlayedTones().size());
        // The first tone is DTMF 4, for the first digit pressed.
        assertEquals(ToneGenerator.TONE_DTMF_4, ShadowToneGenerator.getPlayedTones().get(0).type());

        // Deleting the last digit breaks the match with Dana's number, so the name clears.
        click(pad.findViewById(R.id.dialpad_delete));
        assertEquals("+1416555123", digits(number));
        assertEquals("", name.getText().toString());
        // A long press on delete clears all but the "+", and no country can be told from "+"
        // alone.
        pad.findViewById(R.id.dialpad_delete).performLongClick();
        assertEquals("+", digits(number));
        assertEquals("Select country/region", country.getText().toString());
        // A call with no country is refused with a toast and goes no further.
        click(pad.findViewById(R.id.fab));
        assertEquals("Invalid country or region", ShadowToast.getTextOfLatestToast());
        // The person taps the number field, then deletes the "+" too.
        number.requestFocus();
        click(pad.findViewById(R.id.dialpad_delete));
        assertEquals("", digits(number));
        // Long-pressing 0 types "+", after which 44 reads as the United Kingdom.
        pad.findViewById(R.id.dialpad_0).performLongClick();
        press(pad, "44");
        assertEquals("+44", digits(number));
        assertEquals("United Kingdom", country.getText().toString());

        // The picked country replaces the dial code.
        click(pad.findViewById(R.id.dialpad_layout_country));
        host.settle();
        Activity pick = host.top();
        assertTrue(pick instanceof PickCountryActivity);
        CountryCodeAdapter countries = (CountryCodeAdapter) ((ListView) pick.findViewById(R.id.lst_countrycode)).getAdapter();
        assertEquals("C", countries.getSections()[countries.getSectionForPosition(0)]); // the pinned letter
        ((View) find(pick.getWindow().getDecorView(), "Canada").getParent()).performClick();
        host.settle();
        assertEquals("+1", digits(number));
        assertEquals("Canada", country.getText().toString());

        // Refused: a number too short, a country not served.
        press(pad, "416");
        click(pad.findViewById(R.id.fab));
        assertEquals("The phone number is invalid", ShadowToast.getTextOfLatestToast());
        pad.findViewById(R.id.dialpad_delete).performLongClick();
        // After the clear the field holds "+", so these digits make +8613800138000: China is known
        // but refused with a dialog.
        press(pad, "8613800138000");
        click(pad.findViewById(R.id.fab));
        host.settle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Calls to this country or region are not supported yet."));
        ShadowDialog.getLatestDialog().dismiss();

        // The call, with the contact's name.
        pad.findViewById(R.id.dialpad_delete).performLongClick();
        // The full +14165551234 matches Dana; the options dialog's positive button then leads to
        // the microphone request.
        press(pad, "14165551234");
        click(pad.findViewById(R.id.fab));
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Activity call = host.answerPermissions(true);
        assertTrue(call instanceof CallActivity);
        assertEquals("Dana", call.getIntent().getStringExtra("name"));
        assertEquals("Dialpad", call.getIntent().getStringExtra("from"));

        // Back on the dialpad the dial code is left; one press brings the last number back.
        while (host.top() != pad) {
            host.top().finish();
            host.settle();
        }
        // One second of looper time lets the pad's resume work run before the field is checked.
        host.run(Duration.ofSeconds(1));
        assertEquals("+1", digits(number));
        // With only the dial code in the field, the call button fills in the number rather than
        // calling.
        click(pad.findViewById(R.id.fab));
        assertEquals("+14165551234", digits(number));
    }

    @Test
    public void callDetailsShowTheNumbersTimePriceAndHistoryCallAndRefuseAnUnsupportedCountry() {
        Activity home = signedUp("4155550125");
        long now = System.currentTimeMillis();
        // Two calls to one number an hour apart give a single Raj row and two history entries.
        writeLogs(log(1, "+919876543210", "Raj", now - 3600 * 1000L), log(2, "+919876543210", "Raj", now - 2000));
        row(home.findViewById(R.id.coordinator_layout), "Raj").performLongClick();
        chooseItem(0);
        Activity details = host.top();
        assertTrue(details instanceof CallDetailsActivity);
        assertEquals("Raj", text(details, R.id.call_details_name));
        assertEquals("+919876543210", text(details, R.id.call_details_number));
        // The time is shown in India's zone, the number's country; the second format covers the
        // minute changing between the test's start and this check.
        SimpleDateFormat india = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        india.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        assertTrue(text(details, R.id.call_details_time).equals(india.format(new Date(now)))
                || text(details, R.id.call_details_time).equals(india.format(new Date())));
        // Raj's India number is priced at 100 per minute.
        assertEquals("100/min", text(details, R.id.call_details_juscall_rate));
        ViewGroup history = (ViewGroup) details.findViewById(R.id.content_area_linear_layout);
        assertEquals(2, history.getChildCount());
        // Each log runs 65000 ms, shown as 1 min 5 secs.
        assertEquals("1 min 5 secs", ((TextView) history.getChildAt(0).findViewById(R.id.log_duration)).getText().toString());

        // With the companion app on the device and the number linked in it, that app places the call.
        String companion = "com.example.cyvabex";
        // A package is installed in the shadow package manager and given an activity that resolves
        // the exact view intent for the number, so the app sees the other app as present and the
        // number as linked there.
        PackageInfo app = new PackageInfo();
        app.packageName = companion;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = companion;
        ResolveInfo callScreen = new ResolveInfo();
        callScreen.activityInfo = new ActivityInfo();
        callScreen.activityInfo.packageName = companion;
        callScreen.activityInfo.name = companion + ".CallActivity";
        Intent linked = new Intent(Intent.ACTION_VIEW, Uri.parse("phone)+919876543210")).setPackage(companion);
        shadowOf(details.getPackageManager()).installPackage(app);
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(linked, callScreen);
        details.findViewById(R.id.call_details_cyvabex_layout).performClick();
        // The shadow records the started intent instead of launching it; filterEquals ignores
        // extras, so only the action, data and package are compared.
        IntentForResult started = shadowOf(host.application()).getNextStartedActivityForResult();
        assertNotNull(started);
        assertTrue(linked.filterEquals(started.intent));

        // The in-app call goes through the call options and the microphone request, as it does
        // from the call log.
        click(details.findViewById(R.id.call_details_juscall_layout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Activity call = host.answerPermissions(true);
        assertTrue(call instanceof CallActivity);
        assertEquals("Raj", call.getIntent().getStringExtra("name"));
        assertEquals("CallLogDetails", call.getIntent().getStringExtra("from"));
        // Popping back to home lets its search box open the contacts again.
        while (host.top() != home) {
            host.top().finish();
            host.settle();
        }

        // From a contact whose country is not served.
        addContact("Li", "+86 138 0013 8000");
        // Li is this test's only contact, so the first row is hers.
        View contacts = openContacts(home);
        RecyclerView list = (RecyclerView) contacts.findViewById(R.id.recycler_view);
        ((View) list.getChildAt(0).findViewById(R.id.tv_name).getParent()).performClick();
        host.settle();
        details = host.top();
        assertEquals("Li", text(details, R.id.call_details_name));
        // An unserved country shows a rate of 0, and the call is refused with the not-supported
        // dialog.
        assertEquals("0/min", text(details, R.id.call_details_juscall_rate));
        click(details.findViewById(R.id.call_details_juscall_layout));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Calls to this country or region are not supported yet."));
    }

    @Test
    public void theDialpadTellsTheCountryByDialCodeAndForPlusOneByCarrierPrefix() {
        // The dialpad is started directly, with no sign-up, only to read the countries it shows.
        Activity pad = host.start(new Intent(host.application(), DialpadActivity.class));
        // Within +1 the next digits decide: 1204 gives Canada, 1212 the United States, and a bare
        // 1 the United States.
        assertEquals("Canada", countryOf(pad, "1204"));
        assertEquals("United States", countryOf(pad, "1212"));
        assertEquals("United States", countryOf(pad, "1"));
        assertEquals("United Kingdom", countryOf(pad, "447911"));
        assertEquals("Mexico", countryOf(pad, "52"));
        assertEquals("China", countryOf(pad, "86")); // known, though not served
        // No dial code starts with 999, so the country reads as invalid and the flag hides.
        assertEquals("Invalid country or region", countryOf(pad, "999"));
        assertFalse(pad.findViewById(R.id.dialpad_flag).isShown());
        // An empty entry, just the "+", asks for a country.
        assertEquals("Select country/region", countryOf(pad, ""));
    }

    /**
     * Logs out and closes every screen, so the next test starts as a fresh run. The SDK stand-in's
     * server lives on in this JVM, so each test signs up a number of its own.
     */
    @After
    public void closeAll() {
        host.close();
    }

    private Activity signedUp(String number) {
        // Each test passes its own number; the password is the same for all of them.
        return host.startSignedUp(number, "secret1");
    }

    /** Adds a contact as a contacts app does: a raw contact, then its name and phone rows. */
    private long addContact(String name, String number) {
        ContentResolver resolver = host.application().getContentResolver();
        // The raw contact is inserted first because the data rows need its id.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        // Phone.NUMBER and StructuredName.DISPLAY_NAME share the data1 column, so the reused
        // values have the name replaced by the number.
        values.put(Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        return id;
    }

    /** From home's search box, with the contacts permission granted: the contacts once loaded. */
    private View openContacts(Activity home) {
        home.findViewById(R.id.tv_search_contacts).performClick();
        host.settle();
        Activity contacts = host.answerPermissions(true);
        assertTrue(contacts instanceof ContactsActivity);
        RecyclerView list = (RecyclerView) contacts.findViewById(R.id.recycler_view);
        // Up to 100 rounds of a 50 ms sleep plus a settle, about five seconds, until a row is
        // bound; it returns even with none, and later asserts fail instead.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            pause();
            host.settle();
        }
        return contacts.getWindow().getDecorView();
    }

    /** The contacts' names once the list shows those expected, or after twenty seconds. */
    private List<String> namesOnce(RecyclerView list, List<String> expected) {
        // Each round sleeps 50 ms of real time for the loader's threads and runs the looper 200 ms
        // ahead, so 100 rounds give twenty seconds of looper time.
        for (int i = 0; i < 100 && !expected.equals(texts(list, R.id.tv_name)); i++) {
            pause();
            host.run(Duration.ofMillis(200));
        }
        return texts(list, R.id.tv_name);
    }

    /** Gives the contacts loader's own threads a moment. */
    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    /**
     * Only bound children are read, that is the rows laid out on screen, not the whole adapter.
     */
    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A tap; the app's buttons take the next one once the main thread has run. */
    private void click(View view) {
        view.performClick();
        host.settle();
    }

    /** Presses the dialpad's keys for the digits given. */
    private void press(Activity pad, String keys) {
        int[] ids = {R.id.dialpad_0, R.id.dialpad_1, R.id.dialpad_2, R.id.dialpad_3, R.id.dialpad_4,
                R.id.dialpad_5, R.id.dialpad_6, R.id.dialpad_7, R.id.dialpad_8, R.id.dialpad_9};
        for (char key : keys.toCharArray()) {
            // key - '0' maps a digit to its key id, so '4' picks dialpad_4; keys must hold digits
            // only.
            click(pad.findViewById(ids[key - '0']));
        }
    }

    /** The number field's text without the formatting spaces and dashes. */
    private static String digits(TextView number) {
        // Only "+" and digits are kept: "+1 416-555" reads "+1416555".
        return number.getText().toString().replaceAll("[^+0-9]", "");
    }

    /** The country the dialpad shows for "+" and the digits typed after it. */
    private String countryOf(Activity pad, String digits) {
        // The long press clears back to "+", so each lookup starts from a fresh entry.
        pad.findViewById(R.id.dialpad_delete).performLongClick();
        press(pad, digits);
        return text(pad, R.id.dialpad_country);
    }

    /**
     * Depth-first with the parent before its children, taking the first match in child order, or
     * null when none matches.
     */
    private static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void writeLogs(CallLog... logs) {
        // All logs are written in one transaction and this Realm instance is closed; settle lets
        // the calls tab pick up the change.
        Realm realm = RealmProvider.getRealm();
        realm.executeTransaction(r -> {
            for (CallLog log : logs) {
                r.copyToRealm(log);
            }
        });
        realm.close();
        host.settle();
    }

    private static CallLog log(int id, String number, String name, long time) {
        CallLog log = new CallLog();
        log.setRecordId(id);
        log.setAccountType("phone");
        log.setAccountId(number);
        log.setName(name);
        log.setTimestamp(time);
        log.setStartTime(time);
        // Every log lasts 65 seconds, the 1 min 5 secs the details show.
        log.setEndTime(time + 65000);
        log.setState(1);
        return log;
    }

    /** The calls list as shown: section titles and row names, top to bottom. */
    private static List<String> rows(View tab) {
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recycler_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Section headers carry call_log_type_text and call rows carry call_log_item_name; the
            // header id is tried first.
            TextView text = (TextView) (child.findViewById(R.id.call_log_type_text) != null
                    ? child.findViewById(R.id.call_log_type_text) : child.findViewById(R.id.call_log_item_name));
            shown.add(text.getText().toString());
        }
        return shown;
    }

    private static View row(View tab, String name) {
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.call_log_item_name);
            // Headers have no name view, so the null check skips them; contentEquals compares
            // without converting the text.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // Only rows on screen are searched, so a row scrolled away counts as missing.
        throw new AssertionError("no row " + name);
    }

    private void chooseItem(int which) {
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        // performItemClick needs a view, so the item view is built from the adapter; the position
        // also serves as the id.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        host.settle();
    }

    private static void swipeRight(View view) {
        // All events share one down time, with moves 10 ms apart carrying x from 45 to 270 at
        // mid-height, a 250-pixel drag to the right.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 25, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 270, y, 0));
    }

    private static View last(List<View> views) {
        // Fails on an empty list; it is called only after a popup has opened.
        return views.get(views.size() - 1);
    }
}
