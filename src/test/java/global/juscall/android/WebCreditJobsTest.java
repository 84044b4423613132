/*
 * Drives the app's web credit pages through the bridge's handleMessage entry point and reads the
 * app's replies from the last JavaScript each web view evaluated. Each test reaches the home
 * screen through signedUp or checkedIn, finds a tab's fragment and its web view with fragment and
 * web, and sends handler calls with send or answer. It then checks the balance text, the activity
 * on top and the replies through sent. send always settles the host after a message, so a
 * handler's effects are in place when it returns. sent reads only the last evaluated script, so it
 * must be called before another message replaces it.
 */
package global.juscall.android;

import static global.juscall.android.host.Views.find;
import static global.juscall.android.host.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.MtcNotify;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import global.juscall.android.host.AppHost;
import global.juscall.android.main.CallLogFragment;
import global.juscall.android.main.CreditsFragment;
import global.juscall.android.main.InvitationFragment;
import global.juscall.android.main.MainActivity;
import global.juscall.android.purchase.BuyCreditActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.util.UidHasher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The web credit pages as their pages drive them. Each message goes in through the bridge's entry
 * point, as a loaded page's bridge script sends it, and what the app sends back is read from the
 * web view. Each test signs up in a fresh sandbox (the app keeps statics); the app's clock is the
 * host's, so an ad on screen for two seconds counts as watched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"global.juscall.android", "com.cyvabex"})
public class WebCreditJobsTest {

    // signedUp registers 2015550123, and getUserInfo reports this uri for it; OTHER_URI differs in
    // its last digits, and credit results carrying it must be refused.
    private static final String URI = "phone)+12015550123";
    private static final String OTHER_URI = "phone)+12015550999";

    // JUnit makes a new instance for each test method, so each test gets a host of its own.
    private final AppHost host = new AppHost();

    @Test
    @Config(instrumentedPackages = "sandbox.credits")
    public void getForFreeTabPaysTheWheelAndVideosUnderTheDailyCapAndOpensItsScreens() throws JSONException {
        // checkedIn has already taken the check-in's 300 credits, which is the balance expected
        // below.
        MainActivity home = checkedIn();
        View tab = fragment(home, CreditsFragment.class).getView();
        BridgeWebView page = web(tab);
        TextView balance = (TextView) tab.findViewById(R.id.tv_credits);
        assertEquals("300", balance.getText().toString());

        JSONObject user = new JSONObject(answer(page, "getUserInfo", ""));
        assertEquals(URI, user.getString("uri"));
        // The referral code is UidHasher's hash of the uid now stored, the same value the uid
        // check below reads.
        assertEquals(UidHasher.getUidHash(), user.getString("referralCode"));
        assertEquals(MtcUeDb.Mtc_UeDbGetUid(), user.getString("uid"));

        // The wheel: another user's result is refused; this user's is shown, and the ad pays it.
        assertEquals("1", answer(page, "clickWheel", ""));
        // One second of host time passes between the click and the wheel's result.
        host.run(Duration.ofSeconds(1));
        // A result for another uri opens no screen, so the home stays on top.
        send(page, "getWheelCredits", credits(OTHER_URI, 9500, "wheel"));
        assertSame(home, host.top());
        send(page, "getWheelCredits", credits(URI, 9500, "wheel"));
        Activity result = host.top();
        assertTrue(result instanceof WheelResultActivity);
        assertEquals(result.getString(R.string.Get_credits_format, "9500"), text(result, R.id.tv_get_credits));
        // Three seconds after OK cover the two seconds an ad must be on screen to count as
        // watched; the balance then reads 300 + 9500 = 9800.
        result.findViewById(R.id.btn_ok).performClick();
        host.run(Duration.ofSeconds(3));
        assertSame(home, host.top());
        assertEquals("getWheelCreditsDone", sent(page).getString("handlerName"));
        assertEquals("9800", balance.getText().toString());

        // A video pays 0.05; today's 1.03 then reaches the cap of 1.0, so the next one pays nothing.
        send(page, "clickWatchVideo", "");
        host.run(Duration.ofSeconds(3));
        // The first video moves the balance from 9800 to 10300, that is by 500; the second leaves
        // it there.
        assertEquals("10300", balance.getText().toString());
        send(page, "clickWatchVideo", "");
        host.run(Duration.ofSeconds(3));
        assertEquals("10300", balance.getText().toString());

        send(page, "clickTask", "");
        assertTrue(host.top() instanceof CreditsTaskCenterActivity);
        // host.back returns to the home before each next click, so each new screen is checked from
        // the same starting point.
        host.back();
        send(page, "clickRefill", "");
        assertTrue(host.top() instanceof BuyCreditActivity);
        host.back();
        send(page, "clickInvitation", "");
        // clickInvitation opens no screen; it switches the home's pager to index 2.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());

        // A failed load is retried within five seconds.
        String url = shadowOf(page).getLastLoadedUrl();
        // Loading about:blank first changes the last loaded URL, so finding the page's URL again
        // after six seconds shows a retry rather than the first load.
        page.loadUrl("about:blank");
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", url);
        host.run(Duration.ofSeconds(6));
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.invitation")
    public void invitationTabSharesOpensRewardsCopiesTheCodeAndHearsOfARecordedInvite() throws JSONException {
        // A friend with an account, whose referral code this user enters later.
        int cookie = MtcNotify.addCallback((name, c, info) -> {
            try {
                MtcUe.Mtc_UeCreateWithAuthCode(0, new JSONObject(info).getString("MtcUeAuthCodeKey"), 1,
                        "+12015550188", "friend12");
            } catch (JSONException e) {
                // A parse failure inside the callback becomes an AssertionError, so it fails the
                // test instead of being treated as a checked exception.
                throw new AssertionError(e);
            }
        });
        MtcUe.Mtc_UeRequestClientAuthCode(2, cookie, 1, "+12015550188", 300);
        // Settling lets the auth-code request and the account creation finish before this user
        // signs up.
        host.settle();
        MainActivity home = signedUp();
        String ownUid = MtcUeDb.Mtc_UeDbGetUid();
        // The friend's code is taken as the hash of uid_100001; the next line restores this user's
        // uid, so later hashes are this user's own.
        MtcUeDb.Mtc_UeDbSetUid("uid_100001");
        String friendCode = UidHasher.getUidHash();
        MtcUeDb.Mtc_UeDbSetUid(ownUid);
        BridgeWebView page = web(fragment(home, InvitationFragment.class).getView());

        send(page, "clickShare", "{\"type\":2}");
        // Type 2 from the invitation tab shows the same three routes, in the same order, as type 1
        // from the rewards screen below.
        assertEquals(routes(home), shareSheet());
        // Each sheet is dismissed before the next share, so shareSheet's isShowing check applies
        // to the new sheet.
        ShadowDialog.getLatestDialog().dismiss();

        send(page, "clickRewards", "");
        Activity rewards = host.top();
        assertTrue(rewards instanceof InvitationRewardsActivity);
        // The rewards screen carries its own web view, reached through its decor view.
        BridgeWebView rewardsPage = web(rewards.getWindow().getDecorView());
        send(rewardsPage, "clickShare", "{\"type\":1}");
        assertEquals(routes(home), shareSheet());
        ShadowDialog.getLatestDialog().dismiss();
        send(rewardsPage, "clickCopyCode", "");
        ClipboardManager clipboard = (ClipboardManager) rewards.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds this user's own code, not the friend's.
        assertEquals(UidHasher.getUidHash(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(rewards.getString(R.string.Copy_successfully), ShadowToast.getTextOfLatestToast());
        host.back();

        Activity promotion = host.start(new Intent(home, PromotionCodeActivity.class));
        ((TextInputLayout) promotion.findViewById(R.id.layout_text_input)).getEditText().setText(friendCode);
        promotion.findViewById(R.id.btn_submit).performClick();
        // The reply goes to the invitation tab's page, not to the promotion screen, and arrives
        // within 300 ms of submitting.
        host.run(Duration.ofMillis(300));
        JSONObject done = sent(page);
        assertEquals("getInviteCreditsDone", done.getString("handlerName"));
        JSONObject invite = new JSONObject(done.getString("data"));
        assertEquals("invite", invite.getString("type"));
        assertEquals(5000, invite.getInt("credits"));
        // ownerPhone is this user's number, the one signedUp registered.
        assertEquals("+12015550123", invite.getString("ownerPhone"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.checkin")
    public void checkInAndTaskCenterPayThisUsersCreditsAndRefuseAnotherUsers() throws JSONException {
        // signedUp stops before the check-in is taken, so this test sees the check-in screen
        // itself.
        MainActivity home = signedUp();
        CheckInActivity checkIn = checkInShown(home);
        BridgeWebView page = web(checkIn.getWindow().getDecorView());
        send(page, "getCheckinCredits", credits(OTHER_URI, 300, "checkin"));
        assertSame(checkIn, host.top());
        send(page, "getCheckinCredits", credits(URI, 300, "checkin"));
        Activity result = host.top();
        assertTrue(result instanceof WheelResultActivity);
        assertEquals(result.getString(R.string.Get_credits_format, "300"), text(result, R.id.tv_get_credits));
        BridgeWebView creditsPage = web(fragment(home, CreditsFragment.class).getView());
        // The reload count is read before OK, so the check below shows exactly one reload of the
        // credits page caused by confirming the result.
        int reloads = shadowOf(creditsPage).getReloadInvocations();
        result.findViewById(R.id.btn_ok).performClick();
        host.run(Duration.ofSeconds(1));
        assertSame(home, host.top());
        // The balance starts at 0 here, so the check-in alone makes it 300.
        assertEquals("300", text(fragment(home, CreditsFragment.class).getView(), R.id.tv_credits));
        assertEquals(reloads + 1, shadowOf(creditsPage).getReloadInvocations());

        send(creditsPage, "clickTask", "");
        Activity tasks = host.top();
        BridgeWebView tasksPage = web(tasks.getWindow().getDecorView());
        send(tasksPage, "getTaskCredits", credits(OTHER_URI, 200, "task"));
        assertSame(tasks, host.top());
        // Zero credits still open the result screen, but it shows the no-luck text and hides the
        // credit count.
        send(tasksPage, "getTaskCredits", credits(URI, 0, "task"));
        result = host.top();
        assertEquals(result.getString(R.string.No_luck_this_time), text(result, R.id.tv_get_credits));
        assertFalse(result.findViewById(R.id.tv_credits).isShown());
        result.findViewById(R.id.btn_ok).performClick();
        host.run(Duration.ofSeconds(3));
        // After the zero result, the task center is on top again, ready for the next message.
        assertSame(tasks, host.top());
        send(tasksPage, "getTaskCredits", credits(URI, 200, "task"));
        host.top().findViewById(R.id.btn_ok).performClick();
        host.run(Duration.ofSeconds(3));
        assertSame(tasks, host.top());
        JSONObject done = sent(tasksPage);
        assertEquals("getTaskCreditsDone", done.getString("handlerName"));
        assertEquals(200, new JSONObject(done.getString("data")).getInt("credits"));
        // The balance reads 300 from check-in + 200 from the task = 500.
        assertEquals("500", text(fragment(home, CreditsFragment.class).getView(), R.id.tv_credits));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.lottery")
    public void luckyDrawOpensHistoryAndDrawRecordsTheAdOfANonWinnerAndSetsAWinnersCredits() throws JSONException {
        MainActivity home = checkedIn();
        View calls = fragment(home, CallLogFragment.class).getView();
        // The lucky-draw web view sits inside the call log tab's layout_lucky_guy, not on a screen
        // of its own.
        BridgeWebView lucky = web(calls.findViewById(R.id.layout_lucky_guy));
        assertEquals(URI, new JSONObject(answer(lucky, "getUserInfo", "")).getString("uri"));

        send(lucky, "openHistory", "");
        Activity history = host.top();
        assertTrue(history instanceof LotteryHistoryActivity);
        // finishWeb from a page closes the activity that holds it.
        send(web(history.getWindow().getDecorView()), "finishWeb", "");
        assertSame(home, host.top());

        // No prize, but the ad watched: the lottery's ad record adds its award.
        send(lucky, "openDraw", "");
        Activity draw = host.top();
        assertTrue(draw instanceof LotteryResultActivity);
        BridgeWebView drawPage = web(draw.getWindow().getDecorView());
        host.run(Duration.ofSeconds(1));
        assertEquals("1", answer(drawPage, "checkAd", ""));
        // A non-winner's award is paid only through the ad; after three seconds the call tab's
        // balance reads 300 + 100 = 400.
        send(drawPage, "showAd", lottery(URI, 100, "0.03", false));
        host.run(Duration.ofSeconds(3));
        assertEquals("400", text(calls, R.id.tv_credits));
        send(drawPage, "finishWeb", "");
        assertSame(home, host.top());
        // The lucky-draw page is told once the draw screen has closed.
        assertEquals("getLotteryCreditsDone", sent(lucky).getString("handlerName"));

        send(lucky, "openDraw", "");
        drawPage = web(host.top().getWindow().getDecorView());
        host.run(Duration.ofSeconds(1));
        send(drawPage, "showAd", lottery(OTHER_URI, 5000, "9.9", true));
        // A winning result for another uri changes nothing.
        assertEquals("400", text(calls, R.id.tv_credits));
        send(drawPage, "showAd", lottery(URI, 5000, "0.54", true));
        // A winner is paid at once, with no wait for an ad: 400 + 5000 = 5400, followed by a
        // toast.
        assertEquals("5400", text(calls, R.id.tv_credits));
        assertEquals(home.getString(R.string.Add_free_credits_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.wheelgone")
    public void theWheelsAwardAnsweredAfterTheTabHasGoneIsStillPaid() throws JSONException {
        MainActivity home = checkedIn();
        CreditsFragment tab = fragment(home, CreditsFragment.class);
        BridgeWebView page = web(tab.getView());
        send(page, "clickWheel", "");
        host.run(Duration.ofSeconds(1));
        // The wheel's result screen for 500 opens; host.back then leaves it without pressing OK.
        send(page, "getWheelCredits", credits(URI, 500, "wheel"));
        host.back();

        // The ad's impression comes as the person leaves the tab; the record's answer after.
        tab.onImpression();
        // The tab is removed right after the impression and before settling, so the record's
        // answer arrives with no tab; CreditManager still shows 300 + 500 = 800.
        home.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        host.settle();
        assertEquals(800, CreditManager.getCreditCount());
    }

    private MainActivity signedUp() {
        // Signs up with this number and password and returns the home screen; one second of host
        // time follows before it is returned.
        MainActivity home = (MainActivity) host.startSignedUp("2015550123", "secret12");
        host.run(Duration.ofSeconds(1));
        return home;
    }

    /** The first-run guide's three steps; check-in opens when it ends. */
    private CheckInActivity checkInShown(MainActivity home) {
        // Each of the guide's three steps is closed by its I-know button and settled before the
        // next; the cast fails if check-in is not on top afterwards.
        for (int step = 0; step < 3; step++) {
            find(home.getWindow().getDecorView(), home.getString(R.string.I_know)).performClick();
            host.settle();
        }
        return (CheckInActivity) host.top();
    }

    /** A new user's first run: sign up, the guide, then the check-in's 300 credits taken. */
    private MainActivity checkedIn() throws JSONException {
        MainActivity home = signedUp();
        CheckInActivity checkIn = checkInShown(home);
        // Pays this user's 300 check-in credits, confirms the result and waits one second, leaving
        // the home on top with a balance of 300.
        send(web(checkIn.getWindow().getDecorView()), "getCheckinCredits", credits(URI, 300, "checkin"));
        host.top().findViewById(R.id.btn_ok).performClick();
        host.run(Duration.ofSeconds(1));
        return home;
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached support fragment of the type; if none matches, the
        // AssertionError names the type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not found");
    }

    private static BridgeWebView web(View root) {
        // Every page layout used here keeps its bridge view under R.id.webView, so activities pass
        // their decor view as root.
        return (BridgeWebView) root.findViewById(R.id.webView);
    }

    /** The routes installed here: SMS, mail and the system's share chooser. */
    private static List<String> routes(Context context) {
        // Order matters, because the tests compare this list with the sheet's labels using
        // assertEquals.
        return Arrays.asList(context.getString(R.string.Sms), context.getString(R.string.Email),
                context.getString(R.string.More));
    }

    /** The labels the share sheet now showing lists. */
    private List<String> shareSheet() {
        // Settling first lets a sheet shown by a posted step be created before it is looked up.
        host.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        List<String> labels = new ArrayList<>();
        // Labels are gathered depth-first from the sheet's list, so they come in layout order.
        collect(sheet.findViewById(R.id.recycler_view_bottom_sheet), labels);
        return labels;
    }

    private static void collect(View view, List<String> labels) {
        // A TextView counts as a label; a group is searched child by child; any other view adds
        // nothing.
        if (view instanceof TextView) {
            labels.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    private static String credits(String uri, int credits, String type) throws JSONException {
        // The body of the get*Credits handlers: credits is an int, and type names the job.
        return new JSONObject().put("uri", uri).put("credits", credits).put("type", type).toString();
    }

    private static String lottery(String uri, int awardCredits, String credits, boolean winner) throws JSONException {
        // Unlike credits(), credits here is a string such as "0.03", while awardCredits is the int
        // that gets paid; lotteryName is fixed.
        return new JSONObject().put("uri", uri).put("awardCredits", awardCredits).put("credits", credits)
                .put("lotteryName", "daily").put("isWinner", winner).toString();
    }

    /** The page calls a handler, as its bridge script does. */
    private void send(BridgeWebView page, String handler, String data) {
        JSONObject message = new JSONObject();
        try {
            // callbackId cb_page is the responseId that answer expects back in the app's reply.
            message.put("handlerName", handler).put("data", data).put("callbackId", "cb_page");
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so send needs no throws clause.
            throw new IllegalArgumentException(e);
        }
        page.handleMessage(message.toString());
        // Settling runs the handler and any work it posts before the caller checks anything.
        host.settle();
    }

    /** The page calls a handler and reads the answer the app sends back. */
    private String answer(BridgeWebView page, String handler, String data) throws JSONException {
        send(page, handler, data);
        JSONObject reply = sent(page);
        // The reply must answer this call's callbackId, not be some other message the app sent.
        assertEquals("cb_page", reply.getString("responseId"));
        return reply.getString("responseData");
    }

    /** The last message the app sent to the page. */
    private static JSONObject sent(BridgeWebView page) throws JSONException {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // The script is a call whose one argument is the message as a quoted JSON string, such as
        // f("{\"handlerName\":\"x\"}"); the text between the first '(' and the last ')' is that
        // literal.
        String quoted = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
        // Wrapping the literal in brackets lets JSONArray parse and unescape it; getString(0)
        // gives the message text, which is then parsed as an object.
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }
}
