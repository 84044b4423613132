/*
 * Collects a problem description and contact details and queues them as a memo through
 * LogUploader. The form is pre-filled with the last submitted contact values, and the login step
 * passed in the intent decides which extra fields appear and which tag is inserted. On send, empty
 * text raises a dialog. Otherwise the contact values are saved and appended to the memo as
 * #-wrapped lines, and a notify callback is registered whose cookie accompanies the memo. The
 * activity then closes after hiding the keyboard.
 */
package com.cyvabex.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.login.VerifyActivity;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.LogUploader;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcNotify;

import java.io.File;

public class FeedbackActivity extends BaseActionBarActivity {

    private EditText feedbackText;
    private EditText contactInfo;
    private EditText contactCity;
    private EditText contactCarrier;
    /**
     * Login step taken from the intent. Steps 2 and 4 add a device-id line to the memo, and step 2
     * also opens VerifyActivity after sending.
     */
    private int loginStep;

    /**
     * Passes the cookie along with the memo so that the callback registered for this memo can be
     * matched to it.
     */
    public static int queueMemo(int cookie, String memo) {
        return LogUploader.queueMemo(cookie, memo);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        initViews();
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Send_feedback));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.send) {
            validateFeedback();
        }

        return super.onOptionsItemSelected(item);
    }

    // Hides the keyboard first and finishes a moment later
    @Override
    public void finish() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(feedbackText.getWindowToken(), 0);
        // The 100 ms delay gives the keyboard time to close before the window goes.
        // FeedbackActivity.super is required because a plain finish() here would re-enter this
        // override and post again indefinitely.
        feedbackText.postDelayed(new Runnable() {
            @Override
            public void run() {
                FeedbackActivity.super.finish();
            }
        }, 100);
    }

    private void validateFeedback() {

        String text = feedbackText.getText().toString();
        // Only completely empty text is rejected; text made of spaces passes.
        if (TextUtils.isEmpty(text)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Describe_the_issue_your_encountered);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    feedbackText.requestFocus();
                }
            });
            Dialog dialog = builder.create();
            // The dialog can be dismissed by touching outside it, while its OK button returns
            // focus to the description field.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            submitFeedback();
        }

    }

    public void insertTag(String tag) {
        String text = feedbackText.getText().toString();
        // Skips a tag the text already contains, so repeated calls don't duplicate it. Otherwise
        // it appends the tag plus a space and moves the cursor to the end so typing continues
        // after it.
        if (!text.contains(tag)) {
            feedbackText.setText(text + tag + " ");
            Editable editable = feedbackText.getText();
            Selection.setSelection(editable, editable.length());
        }
    }

    private void initViews() {
        feedbackText = (EditText) findViewById(R.id.feedback_txt);
        contactInfo = (EditText) findViewById(R.id.contact_info);
        contactCity = (EditText) findViewById(R.id.contact_city);
        contactCarrier = (EditText) findViewById(R.id.contact_carrier);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String email = sharedPreferences.getString("feedback_email", "");
        String city = sharedPreferences.getString("feedback_city", "");
        String carrier = sharedPreferences.getString("feedback_carrier", "");
        contactInfo.setText(email);
        contactCity.setText(city);
        contactCarrier.setText(carrier);

        Intent intent = getIntent();
        // Defaults to 3 when the extra is absent. That matches neither case below, so no extra
        // fields are shown and no tag is added.
        loginStep = intent.getIntExtra("extra_login_step", 3);
        // Step 2 reveals the city and carrier fields and tags the didn't-receive-code text; step 4
        // tags the service-unavailable text and focuses the contact field.
        switch (loginStep) {
            case 2:
                contactCity.setVisibility(View.VISIBLE);
                contactCarrier.setVisibility(View.VISIBLE);
                contactCarrier.requestFocus();
                insertTag('#' + getString(R.string.Didnt_receive_code) + '#');
                break;
            case 4:
                contactInfo.requestFocus();
                insertTag('#' + getString(R.string.Service_unavailable) + '#');
                break;
        }
    }

    private void submitFeedback() {
        String email = contactInfo.getText().toString();
        String city = contactCity.getText().toString();
        String carrier = contactCarrier.getText().toString();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("feedback_email", email);
        editor.putString("feedback_city", city);
        editor.putString("feedback_carrier", carrier);
        // commit() writes synchronously, so the next launch pre-fills these values.
        editor.commit();

        String memo = this.feedbackText.getText().toString();
        // Each non-empty field adds a #-wrapped line, and the email gets an extra blank line
        // before it. For example, an email x adds "\n\n#x#".
        if (!TextUtils.isEmpty(email))
            memo += "\n\n#" + email + '#';
        if (!TextUtils.isEmpty(city))
            memo += "\n#" + city + '#';
        if (!TextUtils.isEmpty(carrier))
            memo += "\n#" + carrier + '#';
        if (loginStep == 2 || loginStep == 4)
            memo += "\n#" + MtcDelegate.getDeviceId() + '#';

        // The screenshot directory is removed before the memo is queued.
        deleteTempFile();

        // Removes the crash files once the report has been committed
        MtcNotify.NotifyCallback callback = new MtcNotify.NotifyCallback() {
            @Override
            public void mtcNotified(String name, int retValue, String info) {
                // Crash files are deleted only on the commit-ok notification, but the callback
                // removes itself after the first notification it receives, whatever its name.
                if ("MtcAcvCommitOkNotification".equals(name)) {
                    File file = new File(MtcDelegate.getCrashDir());
                    if (file.exists()) {
                        AppUtils.deleteRecursive(file);
                    }
                }
                MtcNotify.removeCallback(retValue, this);
            }
        };
        // The callback is registered before queueing so that its cookie can travel with the memo.
        int cookie = MtcNotify.addCallback(callback);
        queueMemo(cookie, memo);

        // For step 2 the verification screen is started before this activity finishes.
        if (loginStep == 2) {
            VerifyActivity.start(this);
        }
        Toast.makeText(this, R.string.Thank_you_for_your_report, Toast.LENGTH_LONG).show();
        finish();
    }

    private void deleteTempFile() {
        File file = new File(MtcDelegate.getScreenshotDir());
        if (file.exists()) {
            AppUtils.deleteRecursive(file);
        }
    }
}
