/*
 * Two table-driven checks on one host, reusing soundsPlay, runUntil and newestLog from
 * CallJobsTest. The first places one call per SDK status code from a single signed-up home, each
 * to its own number that FarEnd refuses with that code, and compares the call screen, the summary
 * and the newest CallLog. The second writes CallLog rows directly into Realm and opens
 * CallEndedActivity on each to read the billed cost.
 */
package global.juscall.android.call;

import static global.juscall.android.call.CallJobsTest.newestLog;
import static global.juscall.android.call.CallJobsTest.runUntil;
import static global.juscall.android.host.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvabex.calllog.CallLogFormatter;
import com.cyvabex.cloud.lemon.FarEnd;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.sdk.MtcDelegate;

import global.juscall.android.R;
import global.juscall.android.host.AppHost;
import global.juscall.android.purchase.CreditManager;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules calling rests on: the end reason shown and logged for each status code the SDK ends a
 * call with, and the billable minutes and cost of the call-ended summary.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        CallJobsTest.soundsPlay();
    }

    @Test
    public void eachStatusCodeShowsItsReasonAndTheSummaryAndCallLogKeepIt() {
        Activity home = host.startSignedUp("4155550123", "secret12");
        // The 1102 reason names the app label the SDK reports.
        String installed = home.getString(R.string.app_label_hasnot_been_installed, MtcDelegate.getAppLabel());
        String canceled = home.getString(R.string.Canceled);
        // The status code, the call screen's text, then the text of the call log and the summary.
        // 1210 and 1200 close the screen by themselves, the others wait for the person.
        Object[][] cases = {
                {1001, home.getString(R.string.Busy), home.getString(R.string.Busy)},
                {1002, home.getString(R.string.Busy), home.getString(R.string.Busy)},
                {1100, home.getString(R.string.No_answer), home.getString(R.string.No_answer)},
                {1101, home.getString(R.string.Offline), home.getString(R.string.Offline)},
                {1102, installed, installed},
                {1210, home.getString(R.string.No_internet_connection), canceled},
                {1200, home.getString(R.string.Temporarily_unavailable), canceled},
        };
        for (int i = 0; i < cases.length; i++) {
            int code = (Integer) cases[i][0];
            String shown = (String) cases[i][1];
            String logged = (String) cases[i][2];
            // Numbers run from +14155550200 to +14155550206, one per case, so newestLog finds only
            // that case's row.
            String number = "+1415555020" + i;
            FarEnd.refuse(number, code);
            AccountHelper.openCallUi(home, MtcUser.Mtc_UserFormUri(1, number), "Peer", false, "CallLog");
            host.settle();
            Activity call = host.top();
            // Only the first call asks for the microphone; later calls find it granted.
            if (i == 0) {
                host.answerPermissions(true);
            }
            runUntil(host, () -> shown.equals(text(call, R.id.call_state)));
            if (code != 1210 && code != 1200) {
                // The visible one of the two cancel buttons is pressed, whichever the layout
                // shows.
                int cancel = call.findViewById(R.id.call_button_cancel_center).isShown()
                        ? R.id.call_button_cancel_center : R.id.call_button_cancel_left;
                call.findViewById(cancel).performClick();
            }
            runUntil(host, () -> host.top() instanceof CallEndedActivity);
            assertEquals("summary of " + code, logged, text(host.top(), R.id.call_ended_duration));
            assertEquals("log of " + code, logged, CallLogFormatter.getStatusText(newestLog(number)));
            // Back must return to the same home each time so the next case starts from it.
            assertEquals(home, host.back());
        }
    }

    @Test
    public void theSummaryBillsEachMinuteBegunAtTheNumbersRate() {
        String number = "+14155550300";
        String uri = MtcUser.Mtc_UserFormUri(1, number);
        // The launcher alone is enough for the rate lookup; no sign-up is needed.
        host.startLauncher();
        int rate = CreditManager.getScaledRate(host.application(), number);
        assertTrue(rate > 0);
        // Milliseconds talked, then the minutes billed.
        long[][] cases = {{0, 0}, {59_000, 1}, {60_000, 1}, {60_001, 2}, {120_000, 2}};
        Realm realm = RealmProvider.getRealm();
        for (int i = 0; i < cases.length; i++) {
            CallLog log = new CallLog();
            log.setRecordId(i + 1);
            // Timestamps are a million ms apart, so each new row is the newest; the end time is
            // the start plus the talked milliseconds.
            log.setTimestamp(1_000_000L * (i + 1));
            log.setStartTime(1_000_000L * (i + 1));
            log.setEndTime(1_000_000L * (i + 1) + cases[i][0]);
            log.setAccountType(MtcUser.Mtc_UserGetIdTypeX(uri));
            log.setAccountId(number);
            log.setName("Hank");
            log.setState(1);
            realm.executeTransaction(r -> r.copyToRealm(log));

            CallEndedActivity.start(host.top(), uri);
            host.settle();
            // Cost must equal billed minutes times the rate, for example 2 × rate for 60,001 ms.
            assertEquals(cases[i][0] + " ms", String.valueOf(cases[i][1] * rate),
                    text(host.top(), R.id.call_ended_call_cost_credits));
            host.back();
        }
        // Closes the Realm instance this test obtained.
        realm.close();
    }
}
