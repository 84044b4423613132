/*
 * Runs phone-number sign-up on top of BaseLoginActivity. onLogin checks the number and a 4–16
 * character password, opens the client for that number, stores the password and asks whether the
 * account already exists. Progress then arrives as numeric states in onStateChanged. An existing
 * account leads to an offer to log in instead. Otherwise the number is confirmed through Account
 * Kit, an SMS prompt or a confirmation dialog, with call-inform callbacks from CallInformManager
 * as a call-based path that falls back to SMS. The phoneVerified flag, set when a verification
 * path succeeds, decides in continueSignup whether a China number creates the account directly or
 * is sent to VerifyActivity. Activation ends with login and completeLogin.
 */
package com.cyvabex.login;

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
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUtil;
import com.cyvabex.model.StatisticsFlags;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.FeedbackActivity;

public abstract class BaseJTSignupActivity extends BaseLoginActivity
        implements CallInformManager.CallInformListener, MtcDelegate.StateListener {

    /**
     * Intent action that BaseLaunchActivity.launchSignupActivity uses, limited to this package, to
     * start this screen under request code 2.
     */
    public static String signupAction = "com.juphoon.cyvabex.action.SIGNUP";

    /**
     * Number used for the previous SMS request. When a later request uses a different non-empty
     * number, the auth code counters are reset.
     */
    private String lastPhoneNumber;

    /**
     * Captured in onLogin from the country code field at submit time. confirmPhoneNumber and
     * continueSignup read it later, so editing the field afterwards does not change the chosen
     * path.
     */
    private boolean isChinaNumber;

    /**
     * Becomes true only after Account Kit or a received verification call succeeds, and is cleared
     * when an SMS code is requested. continueSignup reads it for China numbers only.
     */
    private boolean phoneVerified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must bind nextButton, loginHelpView, passwordEdit and the other view fields
        // here, because the lines below use them right away.
        initViews();

        nextButton.setText(getString(R.string.Sign_up));
        loginHelpView.setVisibility(View.INVISIBLE);
        loginHelpView.setText(getString(R.string.Encounter_a_problem));
        passwordEdit.setHint(R.string.Set_digit_password);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Phone_number_sign_up));
        }
    }

    protected abstract void initViews();

    @Override
    protected void onDestroy() {
        // Drops both listener registrations so that state or call-inform callbacks do not reach a
        // destroyed activity when the flow is left partway through.
        MtcDelegate.removeListener(this);
        CallInformManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4 is the VerifyActivity launched from continueSignup. Only a cancelled result is
        // handled, and it is logged as a sign-up cancel.
        if (requestCode == 4) {
            if (resultCode == RESULT_CANCELED) {
                EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
            }
        } else if (requestCode == 11) {
            AccountKitLoginResult result = AccountKit.loginResultWithIntent(data);
            if (result != null) {
                // Only error-free results go on. A cancel is logged, and an access token leads to
                // fetching the verified account.
                if(result.getError() == null) {
                    if(result.wasCancelled()) {
                        EventLogger.logEvent("signupAccountKitResult", "result", "cancel");
                        EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
                    } else if(result.getAccessToken() != null) {
                        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                            @Override
                            public void onSuccess(Account account) {
                                PhoneNumber n = account.getPhoneNumber();
                                String myNumber = MtcUeDb.Mtc_UeDbGetPhone();
                                // Only an exact string match between the number Account Kit
                                // verified and the phone stored in MtcUeDb counts as verification.
                                // A different number is reported as invalid and sign-up stops.
                                if (TextUtils.equals(n.toString(), myNumber)) {
                                    EventLogger.logEvent("signupAccountKitResult", "result", "Ok");
                                    showProgress(R.string.Signing_up);
                                    // Set before the auth code request so that continueSignup
                                    // later sends a China number straight to createAccount instead
                                    // of VerifyActivity.
                                    phoneVerified = true;
                                    MtcDelegate.requestClientAuthCode(2, 1, myNumber);
                                } else {
                                    EventLogger.logEvent("signupAccountKitResult", "result", "changed");
                                    EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "changed");
                                    Toast.makeText(BaseJTSignupActivity.this, R.string.Phone_number_is_invalid, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(AccountKitError e) {
                                EventLogger.logEvent("signupAccountKitResult", "result", "Fail", "error", e.toString());
                                EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "Fail", "error", e.toString());
                            }
                        });
                    }
                }
            }
        }

    }

    public boolean isChinaCountryCode(){
        // Exact text comparison: "86" without the plus sign, or with extra spaces, is not treated
        // as China.
        return TextUtils.equals(countryCodeEdit.getText().toString(), "+86");
    }

    public void onLoginHelp(View view) {

    }

    public void onLogin(View v) {
        EventLogger.logEvent("signupClick", "type", "phone");

        hideKeyboard(phoneEdit);
        hideKeyboard(passwordEdit);

        // Both validators return null on bad input, and the early returns stop sign-up before any
        // client state is touched.
        String number = getValidatedNumber();
        if (number == null) return;

        String password = getValidPassword();
        if (password == null) return;

        isChinaNumber = isChinaCountryCode();
        // China numbers must pass the auth-code request limit before anything is opened. Otherwise
        // a try-again-later notice is shown and nothing else happens.
        if(isChinaNumber && !MtcDelegate.canRequestAuthCode()){
            // show try again later
            showTryAgainLater();
            return;
        }

        // Start sign-up
        showProgress(R.string.Signing_up);
        // Registered before the client is opened and the account is queried, so the state produced
        // by queryAccount reaches onStateChanged.
        MtcDelegate.addListener(this); // listen for phone account state.
        BaseLaunchActivity.openMtcClient(1, number);
        // The password is stored after the client is opened for this number, then the provision is
        // saved. continueSignup later reads it back through Mtc_UeDbGetPassword for createAccount.
        MtcUeDb.Mtc_UeDbSetPassword(password);
        MtcProf.Mtc_ProfSaveProvision();

        // First see if phone account exists
        MtcDelegate.queryAccount(1, MtcUeDb.Mtc_UeDbGetPhone());
    }

    private String getValidPassword() {
        String pwd = passwordEdit.getText().toString();
        // Only the length is checked, from 4 to 16 inclusive. For example "abcd" passes, and "123"
        // or a 17-character value is rejected with a toast.
        if (pwd.length() < 4 || pwd.length() > 16) {
            Toast.makeText(this, R.string.Please_set_digit_password, Toast.LENGTH_LONG).show();
            return null;
        }
        return pwd;
    }

    @Override
    public void onStateChanged(int state, int err) {
        // States 2, 5 and 11 only keep the sign-up progress visible. Any state not listed is
        // ignored.
        switch (state) {
            case 2:
            case 5:
            case 11:
                showProgress(R.string.Signing_up);
                break;
            case 3:
                if (err == 0) {
                    // Account exists, offer the user to log in instead
                    onPhoneAlreadyRegistered();
                } else {
                    confirmPhoneNumber();
                }
                break;
            case 4:
            case 7:
            case 13:
                // For these error codes, retry while the network is connected
                if(err == -1002 || err == 6 || err == 57611){
                    // A retry happens only when the network is up and retryLogin does not return
                    // ZFAILED. For example, state 4 with err 6, a connected network and a
                    // successful retry shows nothing and leaves the progress showing. An offline
                    // network or a failed retry goes to handleSignupError.
                    if(MtcDelegate.isNetworkConnected()){
                        if(MtcDelegate.retryLogin() == MtcConstants.ZFAILED) {
                            handleSignupError(err);
                        }
                    } else {
                        handleSignupError(err);
                    }
                } else {
                    handleSignupError(err);
                }
                break;
            case 6:
                // State 6 leads to account creation or to SMS verification, depending on the
                // country and on phoneVerified.
                continueSignup();
                break;
            case 12:
                // State 12 finishes activation and hands off to login.
                onActivated();
                break;
            default:
                break;
        }
    }

    private void confirmPhoneNumber() {
        // When canUseAccountKit is true, Account Kit verifies the number and the result comes back as
        // code 11. Otherwise China numbers go to SMS and others get a confirm dialog.
        if (canUseAccountKit()) {
            EventLogger.logEvent("signupAccountKit", "type", "phone");
            startAccountKitLogin(this, 11);
        } else {
            // Progress is hidden only on the dialog paths, because they wait for the user. The
            // Account Kit path returns through onActivityResult.
            hideProgress();
            if (isChinaNumber) {
                showSmsVerification();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.Phone_number_confirmation)
                        .setPositiveButton(R.string.OK, this::onSignupConfirmed)
                        .setNegativeButton(getString(R.string.Change_number), this::onChangeNumberClick)
                        .setOnCancelListener(BaseJTSignupActivity::onDialogCancel);
                // Shows the raw field text: the country code, a space, then the local number, for
                // example "+1 5551234567".
                String number = countryCodeEdit.getText().toString() + " " + phoneEdit.getText().toString();
                builder.setMessage(getString(R.string.Phone_number_signup_confirm_description, number));
                builder.show();
            }
        }
    }

    /**
     * Used on the non-China path only, so phoneVerified is left as it is; continueSignup ignores
     * it for non-China numbers.
     */
    private void onSignupConfirmed(DialogInterface dialog, int which) {
        showProgress(R.string.Signing_up);
        MtcDelegate.requestClientAuthCode(2, 1, MtcUeDb.Mtc_UeDbGetPhone());
    }

    private void onChangeNumberClick(DialogInterface dialog, int which) {
        EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
        // Progress is already hidden. The user must tap sign-up again to restart the whole flow
        // with the new number.
        phoneEdit.requestFocus();
    }

    private static void onDialogCancel(DialogInterface dialogInterface) {
        EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
    }

    private void continueSignup() {
        // Account creation uses the auth code already held by MtcDelegate together with the stored
        // phone and password.
        if(isChinaNumber){
            if(phoneVerified){
                MtcDelegate.createAccount(MtcDelegate.getAuthCode(), 1, MtcUeDb.Mtc_UeDbGetPhone(), MtcUeDb.Mtc_UeDbGetPassword());
            } else {
                // The state listener is removed before VerifyActivity opens. That screen's cancel
                // result comes back as request 4.
                MtcDelegate.removeListener(this);
                Intent intent = new Intent(BaseJTSignupActivity.this, VerifyActivity.class);
                intent.putExtra("extra_from", "signup");
                startActivityForResult(intent, 4);
                hideProgress();
            }
        } else {
            MtcDelegate.createAccount(MtcDelegate.getAuthCode(), 1, MtcUeDb.Mtc_UeDbGetPhone(), MtcUeDb.Mtc_UeDbGetPassword());
        }
    }

    private void onActivated() {
        // The flag is set only the first time. The listener is removed before login so that later
        // state changes are not handled as sign-up states.
        StatisticsFlags.markFlagIfUnset(this, "user_activate");
        MtcDelegate.removeListener(this);
        MtcDelegate.login(1);
        // completeLogin sets RESULT_OK and finishes this screen, which BaseLaunchActivity treats
        // as a successful sign-up for request 2.
        BaseLaunchActivity.completeLogin(this);
    }

    private void handleSignupError(int error) {
        hideProgress();
        // When offline, the fixed code 57611 is logged, the same value that onStateChanged retries
        // on, whatever error was passed in.
        if (!MtcDelegate.isNetworkConnected()) {
            EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "Fail", "error", String.valueOf(57611));
            showSignupFailed(getString(R.string.Please_check_the_network_and_try_again));
        } else {
            // The last error and the current state are joined with no separator. The memo is
            // prefixed with "signup_fail" and the code, so error 7 gives "signup_fail7" followed
            // by errMsg.
            String errMsg = MtcUtil.Mtc_GetLastError() + MtcDelegate.getState();
            FeedbackActivity.queueMemo(0, "signup_fail" + error + errMsg);
            EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "Fail", "error", errMsg);
            // Error 5 goes to showServiceUnavailable. Other errors show the code, e.g. "(code:7)".
            if (error == 5) {
                showServiceUnavailable();
            } else {
                showSignupFailed(getString(R.string.Service_temporarily_unavailable) + " (code:" + error + ")");
            }
        }
    }

    private void onPhoneAlreadyRegistered() {
        // The dialog replaces the progress indicator. Choosing Log in hands control back to the
        // launch screen.
        hideProgress();
        showAlreadySignedUpDialog();
    }

    private void showAlreadySignedUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.The_phone_number_have_signed_up));
        String number = countryCodeEdit.getText().toString() + " " + phoneEdit.getText().toString();
        builder.setMessage(number + " " + getString(R.string.The_phone_number_have_signed_up_description));
        builder.setPositiveButton(getString(R.string.Log_in), this::onLogInClick);
        builder.setNegativeButton(R.string.Cancel, BaseJTSignupActivity::onCancelClick);
        builder.setOnCancelListener(BaseJTSignupActivity::onDismissPhoneDialog);
        Dialog dialog = builder.create();
        // Touching outside does not dismiss the dialog. Back still cancels it, which
        // onDismissPhoneDialog logs as a cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onLogInClick(DialogInterface dialog, int which) {
        MtcDelegate.removeListener(this);
        // Result code 2 makes BaseLaunchActivity log "alreadyExist" for request 2 and open the
        // login flow.
        setResult(2);
        finish();
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
        EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
    }

    private static void onDismissPhoneDialog(DialogInterface dialog) {
        EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
    }

    /**
     * Plain failure notice: OK only dismisses the dialog, and the user stays on the form to try
     * again.
     */
    private void showSignupFailed(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Sign_up_failed);
        builder.setMessage(s);
        builder.setPositiveButton(R.string.OK, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Failure dialog for call verification. Its negative button falls back to the SMS prompt.
     */
    private void showVerifyFailed(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Verify_number_failed);
        builder.setMessage(s);
        builder.setPositiveButton(R.string.OK, null);
        builder.setNegativeButton(getString(R.string.Verify_via_sms), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSmsVerification();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showSmsVerification() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.Phone_number_verification)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(R.string.Receiving_verification_code);
                        // The number is validated again because the field may have changed. For
                        // example, a previous "+86 138…" followed by a different number resets the
                        // counters. The first request never resets them, because lastPhoneNumber
                        // is still empty.
                        String number = getValidatedNumber();
                        if(!TextUtils.isEmpty(lastPhoneNumber) && !TextUtils.equals(number, lastPhoneNumber)){
                            MtcDelegate.resetAuthCodeCounters();
                        }
                        lastPhoneNumber = number;
                        // Cleared so that continueSignup sends a China number to VerifyActivity to
                        // enter the SMS code instead of creating the account directly.
                        phoneVerified = false;
                        MtcDelegate.requestAuthCode("sms");
                    }
                }).setNegativeButton(getString(R.string.Change_number), this::onEditNumberClick)
                .setOnCancelListener(BaseJTSignupActivity::onDismissVerify);
        String number = countryCodeEdit.getText().toString() + " " + phoneEdit.getText().toString();
        // The displayed number is built the same way as in the other dialogs: country code, a
        // space, then the local number.
        builder.setMessage(getString(R.string.Phone_number_login_confirm_description, number));
        builder.show();
    }

    private void onEditNumberClick(DialogInterface dialog, int which) {
        EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
        phoneEdit.requestFocus();
    }

    private static void onDismissVerify(DialogInterface dialogInterface) {
        EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "cancel");
    }

    /**
     * Stays false until the user taps Call while the inform has expired. After that,
     * onInformSucceeded places the call directly and onInformFailed applies the call-specific
     * fallback.
     */
    private boolean isCallVerification = false;

    @Override
    public void onInformSucceeded() {
        // On the call path the call is placed at once and a receive check is scheduled. Otherwise
        // the user is first asked whether to call.
        if (isCallVerification) {
            AccountHelper.callNumber(CallInformManager.getNumber());
            CallInformManager.scheduleReceiveCheck();
        } else {
            hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.Phone_number_verification)
                    .setPositiveButton(getString(R.string.Call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(R.string.Hanging_on);
                            // An expired inform is renewed first, and the call is then placed when
                            // the next onInformSucceeded arrives.
                            if (CallInformManager.isInformExpired()) {
                                isCallVerification = true;
                                CallInformManager.callInform();
                            } else {
                                AccountHelper.callNumber(CallInformManager.getNumber());
                                CallInformManager.scheduleReceiveCheck();
                            }
                        }
                    }).setNegativeButton(R.string.Verify_call_via_sms, this::onVerifyBySmsClick)
                    .setNeutralButton(R.string.Cancel, null);
            builder.setMessage(getString(R.string.Call_verify_content_description));
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void onVerifyBySmsClick(DialogInterface dialog, int which) {
        showSmsVerification();
    }

    @Override
    public void onInformFailed(int err) {
        hideProgress();
        if (isCallVerification) {
            // Only codes 421 and 422 fall back to SMS. Any other error shows the verify-failed
            // dialog with an SMS option.
            if (err == 421 || err == 422) {
                // fallback to sms
                CallInformManager.removeListener(this);
                showSmsVerification();
            } else {
                showVerifyFailed(CallInformManager.getInformErrorMessage(err));
            }
        } else {
            // If the first inform fails, before any call attempt, the flow goes straight to the
            // SMS prompt.
            CallInformManager.removeListener(this);
            showSmsVerification();
        }
    }

    @Override
    public void onReceiveSucceeded() {
        // Swaps listeners: call-inform callbacks stop and state callbacks resume. phoneVerified is
        // then set so that continueSignup creates the account.
        CallInformManager.removeListener(this);
        MtcDelegate.addListener(this);

        showProgress(R.string.Signing_up);
        phoneVerified = true;
        MtcDelegate.requestClientAuthCode(2, 1, MtcUeDb.Mtc_UeDbGetPhone());
    }

    @Override
    public void onReceiveFailed(int err) {
        hideProgress();
        // The error message includes the number as displayed, country code plus local number.
        showVerifyFailed(CallInformManager.getCallErrorMessage(err, countryCodeEdit.getText().toString() + " " + phoneEdit.getText().toString()));
    }

    @Override
    public void onNetworkChanged(int network, int previousNetwork) {
        // No need to handle this.
    }
}
