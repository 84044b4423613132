/*
 * Checks the rules the account screens rest on, rather than whole journeys. getValidatedNumber
 * either turns a country code and phone field into a number or refuses with a toast. The tests
 * also cover the password length check, the cap on code requests, how the login screen handles SDK
 * failure codes, typing over the country code, and a call check with no stored phone. As in the
 * job tests, one AccountSteps person drives the screens and host time, and leave runs after each
 * test.
 */
package com.cyvabex.login;

import static com.cyvabex.login.AccountSteps.dialogText;
import static com.cyvabex.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.widget.EditText;

import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.MtcDelegate;

import global.juscall.android.R;
import global.juscall.android.host.Views;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the account screens rest on: number checks, the auth-code limit, retried failures. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private final AccountSteps person = new AccountSteps();

    @After
    public void leave() {
        person.leave();
    }

    @Test
    public void phoneNumbersAndPasswordsAreCheckedOnTheScreenBeforeAnyRequest() {
        person.launchScreen();
        BaseLoginActivity login = (BaseLoginActivity) person.open(R.id.btn_login);

        // Validated numbers join the country code and national digits with ')'. Punctuation is
        // dropped, a repeated +1 in the phone field is removed and the UK trunk zero is dropped,
        // so 07911 123456 becomes +44)7911123456.
        assertEquals("+1)2015550123", number(login, "+1", "(201) 555-0123"));
        assertEquals("a number typed in full", "+1)2015550123", number(login, "+1", "+1 201 555 0123"));
        assertEquals("trunk zero dropped", "+44)7911123456", number(login, "+44", "07911 123456"));
        assertEquals("+86)13800138000", number(login, "+86", "13800138000"));

        // Each refusal returns null and names its reason in the latest toast: missing or unknown
        // country code, empty number, too few digits, or a number invalid for its country, such as
        // 1234567 for +1 or ten digits for +86.
        assertRefused(login, "+", "2015550123", R.string.Select_your_country_region);
        assertRefused(login, "+999", "2015550123", R.string.Invalid_country_region);
        assertRefused(login, "+1", "", R.string.Enter_your_phone_number);
        assertRefused(login, "+1", "555", R.string.Phone_number_too_short);
        assertRefused(login, "+1", "1234567", R.string.Phone_number_is_invalid);
        assertRefused(login, "+86", "1380013800", R.string.Phone_number_is_invalid);

        // The SDK state is captured so the loop can show that three-digit and seventeen-digit
        // passwords are refused before any request changes it.
        int state = MtcDelegate.getState();
        for (String password : new String[] {"123", "12345678901234567"}) {
            person.submit(login, "+1", "2015550123", password);
            assertEquals(person.string(R.string.Please_enter_digit_password), ShadowToast.getTextOfLatestToast());
            assertEquals("nothing asked of the server", state, MtcDelegate.getState());
        }
    }

    @Test
    public void fiveCodeRequestsIn65MinutesThenTryAgainLater() {
        person.launchScreen();
        Activity signup = person.open(R.id.btn_signup);
        // Each round requests a code, confirms, reaches the verify screen, backs out and confirms
        // leaving; five rounds use up the allowance.
        for (int i = 0; i < 5; i++) {
            person.submit(signup, "+86", "13800138003", "1234");
            person.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(person.host.run(Duration.ofSeconds(1)) instanceof VerifyActivity);
            person.host.back();
            person.answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(signup, person.host.top());
        }

        // A sixth request is refused with a wait given in minutes.
        person.submit(signup, "+86", "13800138003", "1234");
        // The first request was made a few seconds ago: the wait is what is left of 65 minutes.
        Matcher wait = Pattern.compile(person.string(R.string.Too_frequent_description_format,
                person.host.application().getResources().getQuantityString(R.plurals.minute_format, 64, "(\\d+)")))
                .matcher(dialogText());
        // The message format is filled with a (\d+) group, built from the plural form for 64, so
        // the regex captures the minutes shown.
        assertTrue(wait.find());
        // Only seconds of host time have passed since the first request, so the wait lies between
        // 60 and 64 minutes.
        assertTrue(Integer.parseInt(wait.group(1)) >= 60 && Integer.parseInt(wait.group(1)) <= 64);
        assertEquals(signup, person.host.top());
        person.answer(DialogInterface.BUTTON_POSITIVE);

        person.host.back();
        Activity login = person.open(R.id.btn_login);
        type(login, R.id.et_country_code, "+1");
        type(login, R.id.et_phone, "2015550123");
        // Right after, the login help link for a different number is also met with Try again
        // later.
        login.findViewById(R.id.tv_login_help).performClick();
        person.host.settle();
        assertTrue(dialogText().contains(person.string(R.string.Try_again_later)));
    }

    @Test
    public void loginRetriesNetworkFailuresFiveTimesAndReportsOtherCodesAtOnce() {
        person.signedUpEarlier("2015550106", "2468");
        person.launchScreen();
        BaseJTLoginActivity login = (BaseJTLoginActivity) person.open(R.id.btn_login);
        person.submit(login, "+1", "2015550106", "1111");
        assertTrue(dialogText().contains(person.string(R.string.Password_error_description)));
        person.answer(DialogInterface.BUTTON_POSITIVE);

        // The SDK reports failed account queries to the screen still waiting on it.
        login.onStateChanged(4, 57606);
        // Code 57606 is shown at once with its code in brackets, and the state stays 19, so
        // nothing is retried.
        assertTrue(dialogText().contains("(code:57606)"));
        assertEquals("not asked again", 19, MtcDelegate.getState());
        person.answer(DialogInterface.BUTTON_POSITIVE);

        Dialog shown = ShadowDialog.getLatestDialog();
        // -1002, 6 and 57611 are retried: each of the five failures sets the state back to 2 and
        // shows no new dialog.
        for (int code : new int[] {-1002, 6, 57611, 6, -1002}) {
            login.onStateChanged(4, code);
            assertEquals("asked again", 2, MtcDelegate.getState());
            assertEquals(shown, ShadowDialog.getLatestDialog());
        }
        // The sixth failure of a retried code ends the retries and shows its code.
        login.onStateChanged(4, 6);
        assertTrue(dialogText().contains("(code:6)"));

        person.answer(DialogInterface.BUTTON_POSITIVE);
        person.host.run(Duration.ofSeconds(2));
        // Once the dialog is answered, the retried query completes and still reports the wrong
        // password.
        assertTrue("the retried query was answered", dialogText().contains(person.string(R.string.Password_error_description)));
        assertFalse(MtcDelegate.isLoggedIn());
    }

    @Test
    public void typingOverTheWholeCountryCodeKeepsTheDigitsInTheirOrder() {
        person.launchScreen();
        BaseLoginActivity login = (BaseLoginActivity) person.open(R.id.btn_login);
        EditText code = (EditText) login.findViewById(R.id.et_country_code);
        // Selecting all and replacing the selection one digit at a time imitates typing over the
        // field; the + stays in place and the digits keep their order, giving +49 and Germany.
        Selection.selectAll(code.getText());
        for (String digit : new String[] {"4", "9"}) {
            Editable text = code.getText();
            text.replace(Selection.getSelectionStart(text), Selection.getSelectionEnd(text), digit);
        }
        assertEquals("+49", code.getText().toString());
        assertEquals("Germany", Views.text(login, R.id.tv_country_name));
    }

    @Test
    public void aCallCheckWithNoPhoneStoredReportsThatItFailed() throws InterruptedException {
        person.launchScreen();
        // An array, so the anonymous listener can write the code that the test reads afterwards.
        int[] failed = {0};
        CallInformManager.CallInformListener listener = new CallInformManager.CallInformListener() {
            public void onInformSucceeded() {
            }

            public void onInformFailed(int ret) {
            }

            public void onReceiveSucceeded() {
            }

            public void onReceiveFailed(int ret) {
                failed[0] = ret;
            }
        };
        String phone = MtcUeDb.Mtc_UeDbGetPhone();
        // The stored phone is blanked for the check and restored before the assertion, so a
        // failing check still leaves it restored.
        MtcUeDb.Mtc_UeDbSetPhone("");
        CallInformManager.addListener(listener);
        CallInformManager.scheduleReceiveCheck();
        // Thirty seconds of host time let the scheduled check start; the loop then waits up to 50
        // rounds of 100 ms for the failure, which may arrive on another thread.
        person.host.run(Duration.ofSeconds(30));
        for (int i = 0; i < 50 && failed[0] == 0; i++) {
            Thread.sleep(100);
            person.host.run(Duration.ofMillis(100));
        }
        CallInformManager.removeListener(listener);
        MtcUeDb.Mtc_UeDbSetPhone(phone);
        assertEquals(-2, failed[0]);
    }

    /**
     * Types both fields and returns what the login screen validates, or null when it refuses.
     */
    private static String number(BaseLoginActivity login, String countryCode, String phone) {
        type(login, R.id.et_country_code, countryCode);
        type(login, R.id.et_phone, phone);
        return login.getValidatedNumber();
    }

    /**
     * A refusal must return null and also show the given message as the latest toast.
     */
    private void assertRefused(BaseLoginActivity login, String countryCode, String phone, int message) {
        assertNull(number(login, countryCode, phone));
        assertEquals(person.string(message), ShadowToast.getTextOfLatestToast());
    }
}
