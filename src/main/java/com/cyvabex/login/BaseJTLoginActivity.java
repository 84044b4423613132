/*
 * Drives phone-number login and forgot-password recovery on top of the Mtc client. onLogin and
 * onLoginHelp check the input, register for MtcDelegate state callbacks, open the client and query
 * the account; onStateChanged then routes each state to login, verification, error dialogs or
 * completion. In forgot-password mode, verification tries Account Kit first, then a verification
 * call through CallInformManager, then an SMS code entered in VerifyActivity. The callVerified and
 * accountKitVerified flags carry the outcome of the first two into state 6, where the password is
 * then fetched with the auth code instead of opening VerifyActivity.
 */
package com.cyvabex.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.app.JApplication;
import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUtil;
import com.cyvabex.model.LoginDirectory;
import com.cyvabex.model.StatisticsFlags;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.sdk.LogUploader;
import com.cyvabex.sdk.MtcDelegate;

public abstract class BaseJTLoginActivity extends BaseLoginActivity
        implements CallInformManager.CallInformListener, MtcDelegate.StateListener {

    /**
     * Request code for VerifyActivity; a cancelled result from it stops the Mtc client.
     */
    private static final int REQUEST_VERIFY = 4;
    /**
     * Request code for the Account Kit screen, whose verified number is compared with the stored
     * phone.
     */
    private static final int REQUEST_ACCOUNT_KIT = 10;

    public static String LOGIN_ACTION = "com.juphoon.cyvabex.action.LOGIN";

    /**
     * Set by onReceiveSucceeded after a completed verification call and cleared on the Account Kit
     * and SMS paths; when true, state 6 fetches the password directly instead of opening
     * VerifyActivity.
     */
    private boolean callVerified = false;
    /**
     * True only after the user tapped Call while the inform had expired and a new inform was
     * requested, so the next onInformSucceeded dials at once and onInformFailed shows the
     * verify-failed dialog instead of falling back to SMS.
     */
    private boolean callVerifyPending = false;
    /**
     * Set only when the Account Kit number matches the stored phone. Like callVerified, it
     * makes state 6 skip VerifyActivity.
     */
    private boolean accountKitVerified = false;
    /**
     * Number used for the previous SMS code request; a different number on the next request resets
     * the auth-code counters.
     */
    private String lastPhoneNumber;
    /**
     * Set to false by onLogin and to true by onLoginHelp before queryAccount, and read when state
     * 3 arrives to choose between a plain login and verification.
     */
    private boolean forgotPasswordMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run first, because the next lines set text on the views it prepares.
        initViews();
        nextButton.setText(getString(R.string.Log_in));
        loginHelpView.setText(getString(R.string.Forgot_password));
        passwordEdit.setHint(R.string.Your_password);

        // 快速登录，输入账号信息
        if (LoginDirectory.getInstance().isVerified()) {
            // The flag is cleared at once, so the saved credentials fill the fields only on this
            // one creation.
            LoginDirectory.getInstance().setVerified(false);
            phoneEdit.setText(LoginDirectory.getInstance().getNumber(this));
            passwordEdit.setText(LoginDirectory.getInstance().getPassword(this));
            countryCodeEdit.setText(LoginDirectory.getInstance().getCountryCode(this));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Phone_number_log_in));
        }
    }

    @Override
    protected void onDestroy() {
        // Both listeners may still be registered from a login or call-verification flow; removing
        // them stops callbacks reaching a destroyed activity.
        MtcDelegate.removeListener(this);
        CallInformManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_VERIFY) {
            if (resultCode == Activity.RESULT_CANCELED) {
                EventLogger.logEvent("signupLoginResult",
                        "action", "login",
                        "type", "phone",
                        "result", "cancel");

                // Posting defers the client stop until after onActivityResult has returned, to a
                // later turn of the UI thread.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        MtcCli.Mtc_CliStop();
                    }
                });
            }
        } else if (requestCode == REQUEST_ACCOUNT_KIT) {
            AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(intent);
            // Only a non-null result whose getError() is null is handled. Anything else is dropped
            // without logging.
            if (loginResult != null && loginResult.getError() == null) {
                if (loginResult.wasCancelled()) {
                    EventLogger.logEvent("loginAccountKitResult",
                            "result", "cancel");
                    EventLogger.logEvent("signupLoginResult",
                            "action", "login",
                            "type", "phone",
                            "result", "cancel");
                } else if (loginResult.getAccessToken() != null) {
                    // On success the request that follows leads to state 6, which fetches the
                    // password directly because accountKitVerified is set.
                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            PhoneNumber phoneNumber = account.getPhoneNumber();
                            String savedNumber = MtcUeDb.Mtc_UeDbGetPhone();
                            // The Account Kit number as text must equal the phone stored in
                            // MtcUeDb exactly; any difference, including formatting, is handled as
                            // a changed number.
                            if (TextUtils.equals(phoneNumber.toString(), savedNumber)) {
                                EventLogger.logEvent("loginAccountKitResult",
                                        "result", "Ok");
                                // Clearing callVerified leaves accountKitVerified as the flag that
                                // openVerifyScreen acts on.
                                callVerified = false;
                                accountKitVerified = true;
                                showProgress(R.string.Logging_in);
                                MtcDelegate.requestClientAuthCode(0, 1, savedNumber);
                            } else {
                                EventLogger.logEvent("loginAccountKitResult",
                                        "result", "changed");
                                EventLogger.logEvent("signupLoginResult",
                                        "action", "login",
                                        "type", "phone",
                                        "result", "changed");
                                Toast.makeText(BaseJTLoginActivity.this,
                                        R.string.Phone_number_is_invalid,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(AccountKitError error) {
                            EventLogger.logEvent("loginAccountKitResult",
                                    "result", "Fail",
                                    "error", error.toString());
                            EventLogger.logEvent("signupLoginResult",
                                    "action", "login",
                                    "type", "phone",
                                    "result", "Fail",
                                    "error", error.toString());
                        }
                    });
                }
            }
        }
    }

    /**
     * Login button handler: it checks the input, then queries the account, and the answer arrives
     * as state 3 in onStateChanged.
     */
    public void onLogin(View sender) {
        EventLogger.logEvent("loginClick", "type", "phone");
        hideKeyboard(phoneEdit);
        hideKeyboard(passwordEdit);
        // A null number or password ends the handler before any request is sent.
        String number = getValidatedNumber();
        if (number == null) {
            return;
        }
        String password = getPassword();
        if (password == null) {
            return;
        }
        showProgress(R.string.Logging_in);
        // The listener is added before the client is opened, so every state change of this attempt
        // reaches onStateChanged.
        MtcDelegate.addListener(this);
        // A missing country-code field stores an empty country code.
        JApplication.setCountryCode(countryCodeEdit == null ? "" : countryCodeEdit.getText().toString());
        // Provisioning is saved once after the country code is set and again after the password,
        // so both are stored before queryAccount runs.
        MtcProf.Mtc_ProfSaveProvision();
        BaseLaunchActivity.openMtcClient(1, number);

        MtcUeDb.Mtc_UeDbSetPassword(password);
        MtcProf.Mtc_ProfSaveProvision();
        // Cleared here so that state 3 for this attempt performs a plain login.
        forgotPasswordMode = false;
        // The phone is read back from MtcUeDb rather than taken from the typed number.
        MtcDelegate.queryAccount(1, MtcUeDb.Mtc_UeDbGetPhone());
        EventLogger.logEvent("signupLogin", "action", "login", "type", "phone");
    }

    /**
     * Forgot-password handler: it sends the same account query as onLogin, but without a password
     * check, and state 3 then leads into verification.
     */
    public void onLoginHelp(View sender) {
        EventLogger.logEvent("loginForgotPasswordClick", "type", "phone");
        hideKeyboard(phoneEdit);
        hideKeyboard(passwordEdit);
        String number = getValidatedNumber();
        if (number == null) {
            return;
        }
        // When no auth code may be requested yet, a try-later notice is shown and nothing is sent.
        if (!MtcDelegate.canRequestAuthCode()) {
            showTryAgainLater();
            return;
        }
        showProgress(R.string.Wait_for_a_moment_please);
        MtcDelegate.addListener(this);
        BaseLaunchActivity.openMtcClient(1, number);

        // The stored password is emptied and forgotPasswordMode is set, so state 3 leads into
        // startVerification rather than a login.
        MtcUeDb.Mtc_UeDbSetPassword("");
        MtcProf.Mtc_ProfSaveProvision();
        forgotPasswordMode = true;
        MtcDelegate.queryAccount(1, MtcUeDb.Mtc_UeDbGetPhone());
        EventLogger.logEvent("signupLogin", "action", "login",
                "type", "phone");
    }

    private String getPassword() {
        String password = passwordEdit.getText().toString();
        // Lengths 4 to 16 inclusive pass; for example, "abc" (3 characters) is rejected and a
        // 16-character password is accepted. The characters themselves are not checked here.
        if (password.length() < 4 || password.length() > 16) {
            Toast.makeText(this, R.string.Please_enter_digit_password, Toast.LENGTH_LONG).show();
            return null;
        }
        return password;
    }

    @Override
    public void onStateChanged(int state, int code) {
        // Routes each MtcDelegate state to its handler; states not listed are ignored.
        switch (state) {
            case 3:
                // In state 3, code 1 opens the not-signed-up dialog; any other code continues to
                // login or verification, depending on forgotPasswordMode.
                if (code == 1) {
                    onAccountNotFound();
                    break;
                }
                startVerification();
                break;
            case 4:
            case 7:
            case 10:
            case 15:
            case 19:
                // Codes -1002, 6 and 57611 get a retryLogin when the network is up, and the error
                // is shown only if that returns ZFAILED or there is no network; every other code
                // is shown at once.
                if (code != -1002 && code != 6 && code != 57611) {
                    showLoginError(code);
                } else {
                    if (MtcDelegate.isNetworkConnected()) {
                        int loginResult = MtcDelegate.retryLogin();
                        if (loginResult == MtcConstants.ZFAILED) {
                            showLoginError(code);
                        }
                    } else {
                        showLoginError(code);
                    }
                }
                break;
            case 6:
                // Either fetches the password with the auth code or asks the user for the SMS
                // code.
                openVerifyScreen();
                break;
            case 9:
                // State 9 logs in and hands over to the launch screen without saving credentials;
                // state 16 also saves them.
                returnToLaunch();
                break;
            case 8:
            case 14:
                // States 8 and 14 only refresh the progress text.
                showProgress(R.string.Logging_in);
                break;
            case 16:
                completeActivation();
                break;
            default:
                break;
        }
    }

    /**
     * Not forgot-password: log in. Otherwise try Account Kit if canUseAccountKit(), then call
     * verification if the phone has telephony, and finally SMS confirmation.
     */
    private void startVerification() {
        // A normal login needs no verification after the account query.
        if (!forgotPasswordMode) {
            MtcDelegate.login(1);
            return;
        }

        // The options are tried in order, and the first usable one ends the method.
        if (canUseAccountKit()) {
            EventLogger.logEvent("loginAccountKit",
                    "type", "phone");
            startAccountKitLogin(this, REQUEST_ACCOUNT_KIT);
            return;
        }

        if (CallInformManager.hasTelephony()) {
            // Reset so that the first onInformSucceeded shows the call prompt rather than
            // dialling.
            callVerifyPending = false;
            CallInformManager.addListener(this);
            CallInformManager.callInform();
        } else {
            // Without telephony no call can be placed, so the SMS confirmation dialog is the only
            // route.
            hideProgress();
            confirmPhoneNumber();
        }
    }

    private void openVerifyScreen() {
        // Both verified branches make the same fetchPassword call, using the auth code obtained by
        // requestClientAuthCode.
        if (accountKitVerified) {
            MtcDelegate.fetchPassword(MtcDelegate.getAuthCode(), 1, MtcUeDb.Mtc_UeDbGetPhone());
        } else if (callVerified) {
            MtcDelegate.fetchPassword(MtcDelegate.getAuthCode(), 1, MtcUeDb.Mtc_UeDbGetPhone());
        } else {
            // The listener is removed before VerifyActivity opens, so state changes while it is on
            // top do not reach this activity.
            MtcDelegate.removeListener(this);
            Intent intent = new Intent(this, VerifyActivity.class);
            intent.putExtra("extra_from", "login");
            startActivityForResult(intent, REQUEST_VERIFY);
            hideProgress();
        }
    }

    private void returnToLaunch() {
        MtcDelegate.removeListener(this);
        MtcDelegate.login(1);
        BaseLaunchActivity.completeLogin(this);
    }

    private void completeActivation() {
        // Saved values are read back by onCreate to prefill the fields when LoginDirectory is
        // marked verified. The client's national number and password are saved, because the
        // fields may hold a number typed in full or, after forgot-password, no password.
        LoginDirectory.getInstance().setCountryCode(this, MtcProfDb.Mtc_ProfDbGetCountryCode());
        // The national number is the stored phone minus the country code and one more leading
        // character; with a country code of length 2, the first 3 characters are dropped. The
        // phone must be longer than that, or substring throws.
        LoginDirectory.getInstance().setNumber(this,
                MtcUeDb.Mtc_UeDbGetPhone().substring(MtcProfDb.Mtc_ProfDbGetCountryCode().length() + 1));
        LoginDirectory.getInstance().setPassword(this, MtcUeDb.Mtc_UeDbGetPassword());
        StatisticsFlags.markFlagIfUnset(this, "user_activate");
        // The listener is removed before completeLogin, so no later state change reaches this
        // activity.
        MtcDelegate.removeListener(this);
        BaseLaunchActivity.completeLogin(this);
        JApplication.instance.onForeground();
    }

    /**
     * Logging comes before the network check, so every error is recorded even when only the
     * network message is shown.
     */
    private void showLoginError(int code) {
        if (code == 57603) {
            // handle wrong password case
            EventLogger.logEvent("signupLoginResult",
                    "action", "login",
                    "type", "phone",
                    "result", "wrongPassword");
        } else {
            EventLogger.logEvent("signupLoginResult",
                    "action", "login",
                    "type", "phone",
                    "result", "Fail",
                    "error", String.valueOf(code));
        }
        String msg = null;
        hideProgress();
        // The network message is the default, and the switch below replaces it per code.
        msg = getString(R.string.Please_check_the_network_and_try_again);
        if (!MtcDelegate.isNetworkConnected()) {
            showLoginFailed(msg);
            return;
        }

        // Codes 2, 3, 4, 5 and 57603 show their own message and return; all other codes fall
        // through to the generic message below.
        switch (code) {
            case 2:
                // verification failed for wrong verification code
                msg = getString(R.string.Incorrect_verification_code);
                showLoginFailed(msg);
                return;
            case 3:
            case 4:
                // verification failed for timeout
                msg = getString(R.string.Verification_code_expired_description);
                showLoginFailed(msg);
                return;
            case 5:
                // service not available
                showServiceUnavailable();
                return;
            case 57603:
                msg = getString(R.string.Password_error_description);
                showLoginFailed(msg);
                return;
            case -1002:
            case 57606:
            case 57611:
                // The memo joins the code, the client's last error text and the current state with
                // no separators, and is queued for upload.
                String lastError = MtcUtil.Mtc_GetLastError();
                int state = MtcDelegate.getState();
                String memo = "login_fail:" + code + lastError + state;
                LogUploader.queueMemo(0, memo);
                break;
            default:
                break;
        }
        // Outside state 16, the message becomes the service-unavailable text with the code; for
        // example, code 57606 ends in " (code:57606)". In state 16 the network message stays.
        if (MtcDelegate.getState() != 16) {
            msg = getString(R.string.Service_temporarily_unavailable) + " (code:" + code + ")";
        }
        showLoginFailed(msg);
    }

    private void onAccountNotFound() {
        hideProgress();
        showNotSignedUpDialog();
    }

    protected void showNotSignedUpDialog() {
        // No dialog is built for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.The_phone_number_did_not_sign_up));
        // The message repeats the typed field texts, not the stored phone.
        builder.setMessage(countryCodeEdit.getText().toString() + " " +
                phoneEdit.getText().toString() + " " +
                getString(R.string.The_phone_number_did_not_sign_up_description));
        builder.setPositiveButton(getString(R.string.Sign_up), (dlg, which) -> onSignUpConfirmed(dlg, which));
        builder.setNegativeButton(R.string.Cancel, (dlg, which) -> onCancelClicked(dlg, which));
        builder.setOnCancelListener(dlg -> onDialogCancelled(dlg));

        Dialog dialog = builder.create();
        // Touching outside does not dismiss it; Back still cancels, which goes to
        // onDialogCancelled.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onSignUpConfirmed(DialogInterface dialog, int which) {
        MtcDelegate.removeListener(this);
        // Result 3 is what the starting activity receives when the user picks Sign up.
        setResult(3);
        finish();
    }

    /**
     * Cancel and Back both log the same cancel event and leave the activity open.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
        EventLogger.logEvent("signupLoginResult",
                "action", "login",
                "type", "phone",
                "result", "cancel");
    }

    private static void onDialogCancelled(DialogInterface dlg) {
        EventLogger.logEvent("signupLoginResult",
                "action", "login",
                "type", "phone",
                "result", "cancel");
    }

    private void showLoginFailed(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Log_in_failed);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showVerifyFailed(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Verify_number_failed);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, null);
        // Besides OK, the dialog offers the SMS confirmation as a fallback.
        builder.setNegativeButton(getString(R.string.Verify_via_sms), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                confirmPhoneNumber();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void confirmPhoneNumber() {
        // The shown number is built from the fields, with the country code and number separated by
        // a space.
        String preNumber = countryCodeEdit.getText().toString() + " " + phoneEdit.getText().toString();
        String msg = getString(R.string.Phone_number_login_confirm_description, preNumber);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.Phone_number_verification)
                .setPositiveButton(R.string.OK, (dialog, i) -> onConfirmNumber(dialog, i))
                .setNegativeButton(getString(R.string.Change_number), (dialog, i) -> onChangeNumber(dialog, i))
                .setOnCancelListener(dialog -> onConfirmDismissed(dialog));
        builder.setMessage(msg);
        builder.show();
    }

    private void onConfirmNumber(DialogInterface dialog, int which) {
        showProgress(R.string.Receiving_verification_code);
        String number = getValidatedNumber();
        // There is no reset on the first request (lastPhoneNumber empty) or when the number is
        // unchanged; for example, asking for A and then B resets the counters before B.
        if (!TextUtils.isEmpty(lastPhoneNumber) && !TextUtils.equals(number, lastPhoneNumber)) {
            MtcDelegate.resetAuthCodeCounters();
        }
        lastPhoneNumber = number;
        // Clearing both flags means the coming state 6 opens VerifyActivity for manual code entry.
        callVerified = false;
        accountKitVerified = false;
        MtcDelegate.requestAuthCode("sms");
    }

    private void onChangeNumber(DialogInterface dialog, int which) {
        EventLogger.logEvent("signupLoginResult",
                "action", "login",
                "type", "phone",
                "result", "cancel");
        // Focus returns to the number field for editing, and the choice is logged as a cancel.
        phoneEdit.requestFocus();
    }

    private static void onConfirmDismissed(DialogInterface dlg) {
        EventLogger.logEvent("signupLoginResult",
                "action", "login",
                "type", "phone",
                "result", "cancel");
    }

    @Override
    public void onInformSucceeded() {
        // A pending call means the user already chose to call, so dialling and the receive check
        // start at once.
        if (callVerifyPending) {
            AccountHelper.callNumber(CallInformManager.getNumber());
            CallInformManager.scheduleReceiveCheck();
        } else {
            hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.Phone_number_verification)
                    .setPositiveButton(getString(R.string.Call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            showProgress(R.string.Hanging_on);
                            // An expired inform is renewed first; the dial then happens in the
                            // next onInformSucceeded, through callVerifyPending.
                            if (CallInformManager.isInformExpired()) {
                                callVerifyPending = true;
                                CallInformManager.callInform();
                            } else {
                                AccountHelper.callNumber(CallInformManager.getNumber());
                                CallInformManager.scheduleReceiveCheck();
                            }
                        }
                    })
                    .setNegativeButton(R.string.Verify_call_via_sms, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            confirmPhoneNumber();
                        }
                    })
                    .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog; the CallInformManager listener stays
                        // registered.
                        @Override
                        public void onClick(DialogInterface di, int which) {
                        }
                    });
            builder.setMessage(getString(R.string.Call_verify_content_description));
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onInformFailed(int code) {
        hideProgress();
        if (callVerifyPending) {
            // During a pending call, codes 421 and 422 drop call verification and go to SMS; other
            // codes show the verify-failed dialog, which has its own SMS button, and keep the
            // listener registered.
            if (code == 421 || code == 422) {
                CallInformManager.removeListener(this);
                confirmPhoneNumber();
            } else {
                showVerifyFailed(CallInformManager.getInformErrorMessage(code));
            }
        } else {
            // Without a pending call, any failure falls straight back to SMS confirmation.
            CallInformManager.removeListener(this);
            confirmPhoneNumber();
        }
    }

    @Override
    public void onReceiveSucceeded() {
        // Call verification is finished, so listening switches back to MtcDelegate states.
        // callVerified makes state 6 send the auth code directly.
        CallInformManager.removeListener(this);
        MtcDelegate.addListener(this);

        callVerified = true;
        accountKitVerified = false;
        showProgress(R.string.Logging_in);
        MtcDelegate.requestClientAuthCode(0, 1, MtcUeDb.Mtc_UeDbGetPhone());
    }

    @Override
    public void onReceiveFailed(int code) {
        hideProgress();
        // The error text gets the typed number in country-code, space, number form, and the dialog
        // offers SMS as a fallback.
        showVerifyFailed(CallInformManager.getCallErrorMessage(code, countryCodeEdit.getText().toString() + " " + phoneEdit.getText().toString()));
    }

    @Override
    public void onNetworkChanged(int network, int previousNetwork) {
    }

    /**
     * Subclasses must prepare nextButton, loginHelpView, passwordEdit, phoneEdit and
     * countryCodeEdit, which onCreate uses straight after this call.
     */
    protected abstract void initViews();

}
