/*
 * Drives each account job end to end through the app's screens, with AccountSteps acting as the
 * user: signing up, logging in, recovering a password, verifying a number by SMS or voice code,
 * picking a country, changing the password and logging out. Each test starts from the launch
 * screen or from an account signed up earlier. It taps and types into views and advances time with
 * the host's run or settle. It then checks both the activity on top and what ServerAccounts,
 * MtcDelegate and MtcUeDb hold. leave runs after every test.
 */
package com.cyvabex.login;

import static com.cyvabex.login.AccountSteps.dialogText;
import static com.cyvabex.login.AccountSteps.lastCodeSentTo;
import static com.cyvabex.login.AccountSteps.type;
import static global.juscall.android.host.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.ServerAccounts;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.AccountActivity;

import global.juscall.android.R;
import global.juscall.android.main.MainActivity;
import global.juscall.android.host.Views;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account jobs as a person does them on the app's screens, answered by the SDK stand-in's server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * One AccountSteps per test; its host's top, back, run and settle calls let the tests follow
     * screen changes.
     */
    private final AccountSteps person = new AccountSteps();

    @After
    public void leave() {
        // Runs after every test, including tests that already called leave partway through.
        person.leave();
    }

    @Test
    public void signUpVerifiesTheNumberAndGoesHomeAndASecondSignUpOffersLogIn() {
        Activity home = person.signUp("2015550101", "2468");
        assertTrue(home instanceof MainActivity);
        assertEquals(16, MtcDelegate.getState());
        // The password typed at sign-up is what the server holds for the full international
        // number.
        assertEquals("2468", ServerAccounts.password("+12015550101"));

        // Leaving and relaunching lets a second sign-up of the same number start from a new launch
        // screen.
        person.leave();
        person.launchScreen();
        Activity signup = person.open(R.id.btn_signup);
        person.submit(signup, "+1", "2015550101", "1357");
        assertTrue(dialogText().contains(person.string(R.string.The_phone_number_have_signed_up)));
        person.answer(DialogInterface.BUTTON_POSITIVE);
        // Answering the dialog moves to login with the number already filled in national US
        // format, and the refused second sign-up leaves the server's password at 2468.
        Activity login = person.host.top();
        assertTrue(login instanceof BaseJTLoginActivity);
        assertEquals("(201) 555-0101", text(login, R.id.et_phone));
        assertEquals("2468", ServerAccounts.password("+12015550101"));
    }

    @Test
    public void logInOffersSignUpForAnUnknownNumberRefusesAWrongPasswordAndGoesHome() {
        person.signedUpEarlier("2015550102", "2468");
        person.launchScreen();
        Activity login = person.open(R.id.btn_login);
        // 2015550199 was never signed up, so the app offers sign-up instead of trying to log in.
        person.submit(login, "+1", "2015550199", "2468");
        assertTrue(dialogText().contains(person.string(R.string.The_phone_number_did_not_sign_up)));
        person.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(person.host.top() instanceof BaseJTSignupActivity);

        // Back leaves the sign-up screen, and login is then opened again to try a wrong password.
        person.host.back();
        login = person.open(R.id.btn_login);
        person.submit(login, "+1", "2015550102", "1111");
        // A wrong password keeps the login screen on top and explains the failure in a dialog.
        assertEquals(login, person.host.top());
        assertTrue(dialogText().contains(person.string(R.string.Password_error_description)));
        person.answer(DialogInterface.BUTTON_POSITIVE);

        // The same screen takes the right password, and submit returns the activity it led to.
        Activity home = person.submit(login, "+1", "2015550102", "2468");
        assertTrue(home instanceof MainActivity);
        assertTrue(MtcDelegate.isLoggedIn());
    }

    @Test
    public void aNumberTypedInFullIsOfferedAgainWhenTheAppMustLogInAgain() {
        person.signedUpEarlier("2015550107", "2468");
        person.launchScreen();
        Activity login = person.open(R.id.btn_login);
        // The number is typed with its country code inside the phone field, and login still
        // succeeds.
        assertTrue(person.submit(login, "+1", "+1 201 555 0107", "2468") instanceof MainActivity);

        // The SDK's login fails later on: the app asks for the number and password again.
        MtcDelegate.setState(19, 57603);
        // Two seconds of host time let the app react to the failed state by opening the login
        // screen again.
        Activity again = person.host.run(Duration.ofSeconds(2));
        assertTrue(again instanceof BaseJTLoginActivity);
        // The offered number joins the country code and the national digits with ')', not the
        // spaced form that was typed.
        assertEquals("+1)2015550107", ((BaseLoginActivity) again).getValidatedNumber());
    }

    @Test
    public void forgotPasswordVerifiesTheNumberFetchesThePasswordAndLogsIn() {
        person.signedUpEarlier("2015550103", "2468");
        person.launchScreen();
        Activity login = person.open(R.id.btn_login);
        type(login, R.id.et_country_code, "+1");
        type(login, R.id.et_phone, "2015550103");
        // The password field is left empty, so the login that follows can only use the password
        // fetched from the server, which MtcUeDb is checked for below.
        type(login, R.id.et_password, "");

        login.findViewById(R.id.tv_login_help).performClick();
        Activity home = person.host.run(Duration.ofSeconds(2));
        assertTrue(home instanceof MainActivity);
        assertTrue(MtcDelegate.isLoggedIn());
        assertEquals("2468", MtcUeDb.Mtc_UeDbGetPassword());
    }

    @Test
    public void verifyScreenRefusesAWrongCodeResendsAfterItsCountdownAndTheRightCodeCompletesSignUp() {
        // Verify shows the Chinese mobile number in international format.
        Activity verify = person.signUpByText("13800138001");
        assertEquals("+86 138 0013 8001", text(verify, R.id.tv_phone_number));
        View resend = verify.findViewById(R.id.tv_resend);
        // Resend stays disabled during its countdown, which the 60 seconds of host time below
        // bring to an end.
        assertFalse(resend.isEnabled());

        String sent = lastCodeSentTo("+8613800138001");
        // Picks a code certain to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(verify, R.id.et_verification_code, sent.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.btn_next).performClick();
        person.host.run(Duration.ofSeconds(1));
        assertTrue(dialogText().contains(person.string(R.string.Incorrect_verification_code)));
        person.answer(DialogInterface.BUTTON_POSITIVE);

        person.host.run(Duration.ofSeconds(60));
        assertTrue(resend.isEnabled());
        resend.performClick();
        person.host.settle();
        // Resend offers a choice of delivery; tapping SMS sends a new code and restarts the
        // countdown, so the button is disabled again.
        person.tap("SMS");
        person.host.run(Duration.ofSeconds(1));
        assertFalse(resend.isEnabled());
        String second = lastCodeSentTo("+8613800138001");
        // Each send makes a new code, so the first one is no longer the one to enter.
        assertNotEquals(sent, second);

        type(verify, R.id.et_verification_code, second);
        verify.findViewById(R.id.btn_next).performClick();
        Activity home = person.host.run(Duration.ofSeconds(2));
        assertTrue(home instanceof MainActivity);
        assertTrue(MtcDelegate.isLoggedIn());
        // Completing verification logs in and leaves 1234 as the server's password for the number.
        assertEquals("1234", ServerAccounts.password("+8613800138001"));
    }

    @Test
    public void didNotReceiveTheCodeOffersAnotherNumberOrAVoiceCall() {
        Activity verify = person.signUpByText("13800138002");
        verify.findViewById(R.id.txt_not_receive_code).performClick();
        person.host.settle();
        Activity help = person.host.top();
        assertTrue(help instanceof VerifyHelpActivity);
        // The help screen shows the number in national format, without the country code.
        assertEquals("138 0013 8002", text(help, R.id.tv_number));
        help.findViewById(R.id.btn_positive).performClick();
        Activity signup = person.host.run(Duration.ofSeconds(1));
        // The positive button leads back to sign-up, where another number can be entered.
        assertTrue(signup instanceof BaseJTSignupActivity);

        // A second sign-up of the same number reaches a new verify screen; its SMS code is kept to
        // compare with the voice one.
        verify = person.signUpByText("13800138002");
        String bySms = lastCodeSentTo("+8613800138002");
        verify.findViewById(R.id.txt_not_receive_code).performClick();
        person.host.settle();
        help = person.host.top();
        help.findViewById(R.id.btn_negative).performClick();
        person.host.run(Duration.ofSeconds(1));
        // The negative button reveals the voice option after a second; tapping it returns to
        // verify and sends a different code by call.
        assertTrue(help.findViewById(R.id.btn_receive_by_voice).isShown());
        help.findViewById(R.id.btn_receive_by_voice).performClick();
        person.host.run(Duration.ofSeconds(1));
        assertEquals(verify, person.host.top());
        String byCall = lastCodeSentTo("+8613800138002");
        assertNotEquals(bySms, byCall);

        // The newest code, the one sent by voice, completes sign-up.
        type(verify, R.id.et_verification_code, byCall);
        verify.findViewById(R.id.btn_next).performClick();
        assertTrue(person.host.run(Duration.ofSeconds(2)) instanceof MainActivity);
    }

    @Test
    public void countryPickerListsCountriesUnderLettersFindsOneByNameAndReturnsIt() {
        person.launchScreen();
        Activity login = person.open(R.id.btn_login);
        login.findViewById(R.id.country_region).performClick();
        person.host.settle();
        Activity picker = person.host.top();
        assertTrue(picker instanceof CountryListActivity);
        ListView list = (ListView) picker.findViewById(R.id.lst_countrycode);
        // The first row shows the section letter A; the second row belongs to the same section, so
        // its header is hidden.
        assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.header_text)).getText().toString());
        assertFalse(list.getChildAt(1).findViewById(R.id.header).isShown());

        type(picker, R.id.search_src_text, "germ");
        person.host.run(Duration.ofSeconds(1));
        // Typing germ and waiting a second filters the list down to one country.
        assertEquals(1, list.getCount());
        person.tap("Germany");
        // Tapping a country returns to the screen that opened the picker and fills both the
        // country name and its dialling code.
        assertEquals(login, person.host.top());
        assertEquals("Germany", text(login, R.id.tv_country_name));
        assertEquals("+49", text(login, R.id.et_country_code));

        // The same picker also works from sign-up.
        person.host.back();
        Activity signup = person.open(R.id.btn_signup);
        signup.findViewById(R.id.country_region).performClick();
        person.host.settle();
        person.tap("Afghanistan");
        assertEquals("Afghanistan", text(signup, R.id.tv_country_name));
        assertEquals("+93", text(signup, R.id.et_country_code));
    }

    @Test
    public void changePasswordChecksTheOldPasswordAndStoresTheNewOne() {
        Activity account = accountScreen("2015550104", "2468");
        person.tap(person.string(R.string.Change_password));
        Activity password = person.host.top();
        assertTrue(password instanceof PasswordActivity);

        // Three refused attempts each leave only a toast: a wrong old password, a two-digit new
        // password, and a new password equal to the old one. Through all of them the server keeps
        // 2468.
        changePassword(password, "1111", "5678");
        assertEquals(person.string(R.string.Old_password_incorrect), ShadowToast.getTextOfLatestToast());
        changePassword(password, "2468", "56");
        assertEquals(person.string(R.string.Please_set_new_password), ShadowToast.getTextOfLatestToast());
        changePassword(password, "2468", "2468");
        assertEquals(person.string(R.string.Password_is_the_same), ShadowToast.getTextOfLatestToast());
        assertEquals("2468", ServerAccounts.password("+12015550104"));

        changePassword(password, "2468", "5678");
        // Only the valid change returns to the account screen, and it updates both the server's
        // password and the one MtcUeDb returns.
        person.host.run(Duration.ofSeconds(1));
        assertEquals(person.string(R.string.Change_password_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(account, person.host.top());
        assertEquals("5678", ServerAccounts.password("+12015550104"));
        assertEquals("5678", MtcUeDb.Mtc_UeDbGetPassword());
    }

    @Test
    public void logOutReturnsToTheLaunchScreenAndTheNextStartDoesNotLogIn() {
        accountScreen("2015550105", "2468");
        person.tap(person.string(R.string.Log_out));
        assertTrue(dialogText().contains(person.string(R.string.Log_out_confirm)));
        person.answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming logout lands on the launch screen with SDK state 1 and no auto_login
        // preference stored.
        Activity launch = person.host.run(Duration.ofSeconds(2));
        assertTrue(launch instanceof BaseLaunchActivity);
        assertEquals(1, MtcDelegate.getState());
        assertNull(PreferenceManager.getDefaultSharedPreferences(launch).getString("auto_login", null));

        person.leave();
        // A fresh start from the launcher stays on the launch screen and does not log in.
        person.host.startLauncher();
        assertTrue(person.host.run(Duration.ofSeconds(1)) instanceof BaseLaunchActivity);
        assertFalse(MtcDelegate.isLoggedIn());
    }

    /** Signs up, then opens Me, then the account screen. */
    private Activity accountScreen(String nationalNumber, String password) {
        MainActivity home = (MainActivity) person.signUp(nationalNumber, password);
        person.host.run(Duration.ofSeconds(1));
        View me = Views.find(home.findViewById(R.id.bottom_navigation_bar), person.string(R.string.Me));
        // The Me tab is found by its text, then the code climbs parents to the first clickable
        // view, because the text view itself may not take clicks.
        while (!me.isClickable()) {
            me = (View) me.getParent();
        }
        me.performClick();
        person.host.run(Duration.ofSeconds(1));
        // iv_account on the Me page opens AccountActivity, which the caller then drives.
        home.findViewById(R.id.iv_account).performClick();
        Activity account = person.host.run(Duration.ofSeconds(1));
        assertTrue(account instanceof AccountActivity);
        return account;
    }

    private void changePassword(Activity screen, String oldPassword, String newPassword) {
        typePassword(screen.findViewById(R.id.old_password), oldPassword);
        typePassword(screen.findViewById(R.id.new_password), newPassword);
        screen.findViewById(R.id.btn_next).performClick();
        // settle lets the click's toast or screen change happen before the caller checks it.
        person.host.settle();
    }

    /**
     * The old and new fields each contain an et_password, so the lookup is made inside the given
     * field.
     */
    private static void typePassword(View field, String text) {
        ((EditText) field.findViewById(R.id.et_password)).setText(text);
    }
}
