package com.cyvabex.login;

import static com.cyvabex.login.AccountSteps.dialogText;
import static com.cyvabex.login.AccountSteps.lastCodeSentTo;
import static com.cyvabex.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.MtcDelegate;

import global.juscall.android.R;
import global.juscall.android.main.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Call verification as a person who forgot the password of a China number does it: the
 * verification server (stubs/host/verify) gives a number to call, and the device's dialer calls it.
 * A class of its own, so the app runs in a process of its own: it keeps the context of its first
 * start in a process, and starts the dialer from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallVerificationTest {

    private final AccountSteps person = new AccountSteps();

    @Test
    public void forgotPasswordVerifiesByACallAndSaysSoWhenNoCallCame() throws InterruptedException {
        Activity verify = person.signUpByText("13800138005");
        type(verify, R.id.et_verification_code, lastCodeSentTo("+8613800138005"));
        verify.findViewById(R.id.btn_next).performClick();
        person.host.run(Duration.ofSeconds(2));
        person.leave();
        person.launchScreen();
        Activity login = person.open(R.id.btn_login);
        type(login, R.id.et_country_code, "+86");
        type(login, R.id.et_phone, "13800138005");
        type(login, R.id.et_password, "");

        // The person taps Call but leaves the dialer without calling: the check 30 s later finds no call.
        person.host.pressesCall = false;
        askToVerifyByCall(login);
        person.answer(DialogInterface.BUTTON_POSITIVE);
        person.host.run(Duration.ofSeconds(30));
        waitOnTheNetwork(() -> dialogShows(person.string(R.string.No_call_description_format, "+86 13800138005")));
        person.answer(DialogInterface.BUTTON_POSITIVE);

        person.host.pressesCall = true;
        askToVerifyByCall(login);
        person.answer(DialogInterface.BUTTON_POSITIVE);
        person.host.run(Duration.ofSeconds(30));
        waitOnTheNetwork(MtcDelegate::isLoggedIn);
        assertTrue(person.host.run(Duration.ofSeconds(2)) instanceof MainActivity);
        assertEquals("1234", MtcUeDb.Mtc_UeDbGetPassword());
    }

    /** Taps "Forgot password?" and waits for the verification server's answer: the dialog that offers a call. */
    private void askToVerifyByCall(Activity login) throws InterruptedException {
        login.findViewById(R.id.tv_login_help).performClick();
        waitOnTheNetwork(() -> dialogShows(person.string(R.string.Call_verify_content_description)));
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && dialogText().contains(text);
    }

    /** Runs the app until the condition holds, giving its requests to the network up to 10 s. */
    private void waitOnTheNetwork(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            person.host.run(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
