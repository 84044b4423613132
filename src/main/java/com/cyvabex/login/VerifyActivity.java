/*
 * Screen where the user enters the verification code sent to the stored phone number. onCreate
 * shows the formatted number, starts a 60-second resend countdown and registers for MtcDelegate
 * state changes and MtcNotify notifications. onNext submits the code: id type 3 binds the phone
 * through Mtc_UeBindRelationship and gets its result in mtcNotified. Other id types call
 * fetchPassword or createAccount, and onStateChanged then drives the progress dialog, the error
 * dialogs and the restart. The countdown lives in a static handler and a static seconds field
 * shared by all instances; requestCode restarts it, and leaving clears it.
 */
package com.cyvabex.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.NumberFormatter;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.model.CountryManager;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcNotify;
import com.cyvabex.settings.FeedbackActivity;
import com.cyvabex.theme.ThemeHelper;

import java.lang.ref.WeakReference;

public class VerifyActivity extends BaseActionBarActivity implements MtcNotify.NotifyCallback, MtcDelegate.StateListener {

    /**
     * Static so the remaining time is visible to the shared static handler. It is zeroed in
     * onDestroy and leaveToChangeNumber.
     */
    private static int countdownSeconds;
    /**
     * Single static handler. Each countdown message carries the resend TextView in obj, and every
     * sender removes message 12 first, so at most one countdown chain runs at a time.
     */
    private static final Handler countdownHandler = new CountdownHandler();
    private EditText codeInput;
    private Button nextButton;
    private TextView resendText;
    private ProgressDialog progressDialog;
    private int callbackId;
    private boolean firstAttempt = true;
    /**
     * Taken from the "extra_from" intent extra and used only as the action value in the failure
     * event logged by handleVerifyError.
     */
    private String fromSource;
    private static WeakReference<VerifyActivity> instance;
    private boolean codeExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Enter_verification_code));

        fromSource = getIntent().getStringExtra("extra_from");

        String phone = MtcUeDb.Mtc_UeDbGetPhone();
        String countryCode = MtcProfDb.Mtc_ProfDbGetCountryCode();
        String isoCode = CountryManager.getIsoCodeForDialCode(this, countryCode);
        // Drops the first countryCode.length() + 1 characters of the stored phone. For example,
        // code "44" and phone "+447700900123" leave "7700900123", which is then formatted for the
        // matching ISO country.
        String localNumber = phone.substring(countryCode.length() + 1);
        String formattedNumber = NumberFormatter.formatNumber(isoCode, localNumber);
        String number = "+" + countryCode + " " + formattedNumber;

        TextView phoneNumber = (TextView) findViewById(R.id.tv_phone_number);
        phoneNumber.setText(number);

        codeInput = (EditText) findViewById(R.id.et_verification_code);
        codeInput.setBackgroundDrawable(ThemeHelper.createTextFieldFocusBackground());
        nextButton = (Button) findViewById(R.id.btn_next);
        resendText = (TextView) findViewById(R.id.tv_resend);
        resendText.setEnabled(false);
        startCountdown();
        // The 60-second message above has not been handled yet, so countdownSeconds still holds a
        // value from before this onCreate. If it is non-zero, the queued message is replaced and
        // the countdown resumes from that value. If it is zero, the 60-second start stands and the
        // first tick replaces this text.
        if (countdownSeconds != 0) {
            resendText.setText(countdownSeconds + getString(R.string.s));
            Message msg = Message.obtain(countdownHandler, 12, resendText);
            msg.arg1 = countdownSeconds;
            countdownHandler.removeMessages(12);
            countdownHandler.sendMessage(msg);
        } else {
            resendText.setText(R.string.Send_code_again);
        }
        instance = new WeakReference<>(this);
        MtcDelegate.addListener(this);

        applyTheme();
        callbackId = MtcNotify.addCallback(this);
    }

    @Override
    public void onBackPressed() {
        // Id type 3 leaves at once; any other id type first asks for confirmation in the
        // change-number dialog.
        int idType = MtcUeDb.Mtc_UeDbGetIdType();
        if (idType == 3) {
            leaveToChangeNumber();
        } else {
            onChangeNumber(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the chain and zeroing the shared seconds makes the next instance start a fresh
        // 60-second countdown.
        countdownHandler.removeMessages(12);
        countdownSeconds = 0;
        hideProgress();
        MtcDelegate.removeListener(this);
        MtcNotify.removeCallback(callbackId, this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the help screen opened by onNotReceiveCode. A voice request takes
        // precedence, and the change-number extra is read only when voice is false.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            boolean receiveByVoice = data.getBooleanExtra("extra_receive_by_voice", false);
            if(receiveByVoice) {
                requestCode("call");
            } else {
                boolean changeNumber = data.getBooleanExtra("extra_change_number", false);
                if(changeNumber) {
                    leaveToChangeNumber();
                }
            }
        }
    }

    public void onChangeNumber(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Change_number_confirm);
        builder.setNegativeButton(R.string.Cancel, null);
        builder.setPositiveButton(R.string.Change_number, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                leaveToChangeNumber();
            }
        });
        builder.create().show();
    }

    public void onNext(View v){
        String code = codeInput.getText().toString();
        if (code.length() == 0) {
            Toast.makeText(this, R.string.Enter_verification_code, Toast.LENGTH_LONG).show();
            return;
        }
        // Set by handleVerifyError for errors 3 and 4, and cleared when state 6 arrives. Until
        // then no code is submitted.
        if(codeExpired){
            showErrorDialog(getString(R.string.Verification_code_expired_description));
            return;
        }
        hideKeyboard(codeInput);
        showProgress(R.string.Logging_in);
        int idType = MtcUeDb.Mtc_UeDbGetIdType();
        // Non-ZOK means no bind notification will follow, so the failure handler is posted on
        // MtcDelegate.handler.
        if(idType == 3) {
            int state = MtcUe.Mtc_UeBindRelationship(callbackId, code, 1, MtcUeDb.Mtc_UeDbGetPhone());
            if(state != MtcConstants.ZOK){
                MtcDelegate.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBindFailed();
                    }
                });
            }
        }else{
            String password = MtcUeDb.Mtc_UeDbGetPassword();
            // With no stored password the code is used to fetch one; otherwise the account is
            // created with the stored password. No result is checked here, and the progress dialog
            // stays up until a state callback or notification hides it.
            if(password == null || TextUtils.isEmpty(password)) {
                MtcDelegate.fetchPassword(code, 1, MtcUeDb.Mtc_UeDbGetPhone());
            } else {
                MtcDelegate.createAccount(code, 1, MtcUeDb.Mtc_UeDbGetPhone(), password);
            }
        }
    }

    public void onResend(View v){
        // When a new code cannot be requested yet, the too-frequent dialog shows the retry
        // minutes; otherwise the user picks SMS or call.
        if(!MtcDelegate.canRequestAuthCode()){
            showRetryDialog(false);
        } else{
            showSmsOrCallChoice();
        }
    }

    public void onNotReceiveCode(View v){
        Intent intent = new Intent(VerifyActivity.this, VerifyHelpActivity.class);
        // The first tap reports no countdown and no voice option. Later taps pass the remaining
        // seconds and offer voice. Only leaveToChangeNumber resets this flag.
        if(firstAttempt) {
            intent.putExtra("extra_count_down", 0);
            intent.putExtra("extra_receive_by_voice", false);
        }else{
            intent.putExtra("extra_count_down", countdownSeconds);
            intent.putExtra("extra_receive_by_voice", true);
        }
        startActivityForResult(intent, 1);
        firstAttempt = false;
    }

    @Override
    public void onNetworkChanged(int network, int previousNetwork) {}

    @Override
    public void onStateChanged(int state, int error) {
        // States 5, 8 and 11 show progress with different texts. State 6 clears the expired flag
        // and hides progress. States 7, 10 and 13 go to error handling, and states 9 and 12
        // restart into the launch flow. All other states are ignored.
        switch (state) {
        case 5:
            showProgress(R.string.Receiving_verification_code);
            break;
        case 6:
            codeExpired = false;
            hideProgress();
            break;
        case 7:
        case 10:
        case 13:
            handleVerifyError(error);
            break;
        case 8:
        case 11:
            showProgress(R.string.Logging_in);
            break;
        case 9:
        case 12:
            restartToLaunch();
            break;
        default:
            break;
        }
    }

    @Override
    public void mtcNotified(String notify, int arg1, String arg2) {
        // Only the two bind notifications are handled; arguments and other names are ignored.
        if("MtcUeBindRelationshipOkNotification".equals(notify)){
            onBindSucceeded();
        }else if("MtcUeBindRelationshipDidFailNotification".equals(notify)){
            onBindFailed();
        }
    }

    private void onBindSucceeded() {
        hideProgress();
        // The id type becomes 1 and the provision is saved before RESULT_OK is returned to the
        // caller.
        MtcUeDb.Mtc_UeDbSetIdType(1);
        MtcProf.Mtc_ProfSaveProvision();
        setResult(RESULT_OK);
        finish();
    }

    private void onBindFailed() {
        hideProgress();
        String message = getString(R.string.Please_check_the_network_and_try_again);
        // -2: no network available
        if (MtcDelegate.getNetworkType() == -2) {
            showErrorDialog(message);
        } else {
            message = getString(R.string.Service_temporarily_unavailable);
            showErrorDialog(message);
        }
    }

    private void restartToLaunch() {
        // The listener is removed before login(1), so later state changes no longer reach this
        // screen.
        MtcDelegate.removeListener(this);
        MtcDelegate.login(1);
        BaseLaunchActivity.completeLogin(this);
    }

    private void handleVerifyError(int error) {
        // Logged for every error, including the offline case that returns early below.
        EventLogger.logEvent("signupLoginResult", "action", fromSource, "type", "phone", "result", "Fail", "error", String.valueOf(error));

        hideProgress();
        String message = getString(R.string.Please_check_the_network_and_try_again);
        // With no connection the network message is shown whatever the error code, and codeExpired
        // keeps its previous value.
        if(!MtcDelegate.isNetworkConnected()){
            showErrorDialog(message);
            return;
        }
        // Reset first, so only errors 3 and 4 leave the flag set.
        codeExpired = false;
        switch (error) {
        case 2:
            message = getString(R.string.Incorrect_verification_code);
            codeInput.requestFocus();
            break;
        case 3:
        case 4:
            message = getString(R.string.Verification_code_expired_description);
            codeExpired = true;
            // Stops the countdown and enables resend at once, so a fresh code can be requested
            // without waiting.
            countdownHandler.removeMessages(12);
            resendText.setEnabled(true);
            resendText.setText(getString(R.string.Send_code_again));
            countdownSeconds = 0;
            break;
        case 5:
            // Error 5 has its own dialog and returns, so the generic dialog below is not shown.
            showServiceUnavailable();
            return;
        default:
            // Unless the delegate state is 16, the error number is appended; for example, error 7
            // shows the service-unavailable text followed by " (code:7)". In state 16 the network
            // message is kept.
            if (MtcDelegate.getState() != 16) {
                message = getString(R.string.Service_temporarily_unavailable) + " (code:" + error + ")";
            }
            break;
        }
        showErrorDialog(message);
    }

    /**
     * Start countdown
     */
    public void startCountdown() {
        // Removing pending message 12 cancels any running chain, including one started by another
        // instance, since the handler is shared.
        Message msg = Message.obtain(countdownHandler, 12, resendText);
        msg.arg1 = 60;
        countdownHandler.removeMessages(12);
        countdownHandler.sendMessage(msg);
    }

    /**
     * Each message with arg1 n greater than 0 shows "n" plus the seconds suffix and posts n - 1
     * one second later; at 0 it enables resend and shows "Send code again". Starting at 60, the
     * text counts 60 down to 1, and the resend option comes back about 60 seconds later.
     * countdownSeconds is updated on every tick so other code can read the remaining time.
     */
    private static class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (12 == msg.what) {
                int countdownS = msg.arg1;
                countdownSeconds = countdownS;
                TextView resendText = (TextView) msg.obj;
                Resources res = resendText.getContext().getResources();
                String countdownMsg = countdownS + res.getString(R.string.s);
                if (countdownS > 0) {
                    resendText.setText(countdownMsg);
                    // Copies the current message, then sets code, remaining seconds and target
                    // view explicitly for the next tick.
                    Message message = Message.obtain(msg);
                    message.what = 12;
                    message.arg1 = --countdownS;
                    message.obj = msg.obj;
                    sendMessageDelayed(message, 1000);
                } else {
                    resendText.setEnabled(true);
                    resendText.setText(res.getString(R.string.Send_code_again));
                }
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, VerifyActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance in the task is reused and any
        // activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void showProgress(int messageResId) {
        // Next is disabled even when a dialog is already showing; in that case the message text is
        // not changed.
        nextButton.setEnabled(false);
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = ProgressDialog.show(this, null, getString(messageResId), true);
    }

    private void hideProgress() {
        nextButton.setEnabled(true);
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void hideKeyboard(final View v) {
        v.post(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    private void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Log_in_failed);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(R.string.OK, null);
        builder.create().show();
    }

    private void showSmsOrCallChoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Send_code_again_via);
        builder.setItems(R.array.get_code_via, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 requests an SMS; any other index requests a call.
                if (which == 0) {
                    requestCode("sms");
                } else {
                    requestCode("call");
                }
            }
        });
        builder.create().show();
    }

    private void showServiceUnavailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Service_unavailable);
        // When requests are blocked, the message includes the retry time formatted with the minute
        // plural; otherwise the generic description is shown.
        if (!MtcDelegate.canRequestAuthCode()) {
            int minutes = MtcDelegate.getRetryMinutes();
            String minuteStr = getResources().getQuantityString(R.plurals.minute_format, minutes, String.valueOf(minutes));
            builder.setMessage(getString(R.string.Service_unavailable_description_format, minuteStr));
        } else {
            builder.setMessage(R.string.Service_unavailable_description);
        }
        builder.setNegativeButton(R.string.Feedback, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(VerifyActivity.this, FeedbackActivity.class);
                // Login step 4 is passed to the feedback screen as an extra.
                intent.putExtra("extra_login_step", 4);
                startActivity(intent);
            }
        });
        builder.setPositiveButton(R.string.OK, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void requestCode(String type) {
        // After the request, resend is disabled and a new 60-second chain replaces any running
        // one. Progress stays up until state 6 hides it.
        MtcDelegate.requestAuthCode(type);
        resendText.setEnabled(false);
        Message msg = Message.obtain(countdownHandler, 12, resendText);
        msg.arg1 = 60;
        countdownHandler.removeMessages(12);
        countdownHandler.sendMessage(msg);
        showProgress(R.string.Receiving_verification_code);
    }

    private void leaveToChangeNumber() {
        // Resets the help-screen flag and the shared countdown, so a return to this screen starts
        // fresh, then reports RESULT_CANCELED to the caller.
        firstAttempt = true;
        countdownHandler.removeMessages(12);
        countdownSeconds = 0;
        setResult(RESULT_CANCELED);
        finish();
        hideProgress();
    }

    private void showRetryDialog(boolean canRetry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int minutes = MtcDelegate.getRetryMinutes();
        String minuteStr = getResources().getQuantityString(R.plurals.minute_format, minutes, String.valueOf(minutes));
        // True gives an untitled try-again message; false adds the try-again-later title and the
        // too-frequent message. Both show the same retry minutes.
        if (canRetry) {
            builder.setMessage(getString(R.string.Try_again_description_format, minuteStr));
            builder.setPositiveButton(R.string.OK, null);
        } else {
            builder.setTitle(R.string.Try_again_later);
            builder.setMessage(getString(R.string.Too_frequent_description_format, minuteStr));
            builder.setPositiveButton(R.string.OK, null);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void applyTheme() {
        // Themes the Next button and both flat text buttons; the resend text color comes from a
        // state list, so its enabled and disabled looks differ.
        nextButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        resendText.setTextColor(ThemeHelper.getSwitchColorStateList());
        resendText.setBackgroundDrawable(ThemeHelper.createFlatButtonBackground(getResources().getColor(R.color.background)));
        findViewById(R.id.txt_not_receive_code).setBackgroundDrawable(ThemeHelper.createFlatButtonBackground(getResources().getColor(R.color.background)));
    }
}
