package com.cyvabex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;


import global.juscall.android.GuideActivity;
import global.juscall.android.R;
import global.juscall.android.host.AppHost;
import global.juscall.android.host.Views;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What a person does and sees on the account screens. One app process serves all tests of a class
 * (the SDK keeps statics), so each test ends its visit with {@link #leave()}: every screen closed
 * and nobody logged in.
 */
final class AccountSteps {

    final AppHost host = new AppHost();

    /** Closes every screen and logs the SDK out, as ending the app's process would. */
    void leave() {
        host.close();
    }

    /** Signs a US number up from the launch screen (verified through Account Kit): home, logged in. */
    Activity signUp(String nationalNumber, String password) {
        launchScreen();
        return submit(open(R.id.btn_signup), "+1", nationalNumber, password);
    }

    /** A person who signed up earlier with this US number and password, the app since closed. */
    void signedUpEarlier(String nationalNumber, String password) {
        signUp(nationalNumber, password);
        leave();
    }

    /** Signs a China number up with password 1234: the code comes by SMS to the verify screen. */
    Activity signUpByText(String nationalNumber) {
        launchScreen();
        Activity signup = open(R.id.btn_signup);
        submit(signup, "+86", nationalNumber, "1234");
        assertTrue(dialogText().contains(string(R.string.Phone_number_verification)));
        answer(DialogInterface.BUTTON_POSITIVE);
        Activity verify = host.top();
        assertTrue(verify instanceof VerifyActivity);
        assertEquals("a fresh code's countdown starts full", "60" + string(R.string.s), Views.text(verify, R.id.tv_resend));
        host.run(Duration.ofSeconds(1));
        assertNotNull(lastCodeSentTo("+86" + nationalNumber));
        return verify;
    }

    /** Starts the app from the launcher up to the launch screen, past the guide on a first run. */
    Activity launchScreen() {
        Activity first = host.startLauncher();
        if (first instanceof GuideActivity) {
            first.findViewById(R.id.btn_start_now).performClick();
        }
        Activity launch = host.run(Duration.ofSeconds(1));
        assertTrue(launch instanceof BaseLaunchActivity);
        return launch;
    }

    /** Taps Log in or Sign up on the launch screen, allowing the phone permission when asked. */
    Activity open(int button) {
        Activity launch = host.top();
        launch.findViewById(button).performClick();
        host.settle();
        return host.top() == launch ? host.answerPermissions(true) : host.top();
    }

    /** Types the phone number and password on a login or sign-up screen and taps its button. */
    Activity submit(Activity screen, String countryCode, String phone, String password) {
        type(screen, R.id.et_country_code, countryCode);
        type(screen, R.id.et_phone, phone);
        type(screen, R.id.et_password, password);
        screen.findViewById(R.id.btn_next).performClick();
        return host.run(Duration.ofSeconds(2));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The dialog on top, showing. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Every text the dialog on top shows, title, message and buttons. */
    static String dialogText() {
        StringBuilder texts = new StringBuilder();
        collect(dialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps a button of the dialog on top. */
    void answer(int which) {
        dialog().getButton(which).performClick();
        host.settle();
    }

    /** Taps the text shown in the topmost window that has it: a list row, or its clickable holder. */
    void tap(String text) {
        View view = Views.find(text);
        assertNotNull("no \"" + text + "\" on screen", view);
        for (View target = view; ; target = (View) target.getParent()) {
            if (target.isClickable()) {
                target.performClick();
                break;
            }
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        host.settle();
    }

    /** The code in the last SMS or voice call the server sent to the number, as the person reads it. */
    static String lastCodeSentTo(String phone) {
        Pattern sent = Pattern.compile(" to " + Pattern.quote(phone) + ": \\D*(\\d{6})");
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MtcServer")) {
            Matcher m = sent.matcher(item.msg);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    String string(int id, Object... args) {
        return host.application().getString(id, args);
    }
}
