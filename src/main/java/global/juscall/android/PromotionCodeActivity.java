/*
 * Lets the user enter a referral code and verify it through PaymentRecorder. The submit button is
 * enabled only while the field has text, and it is disabled while a progress dialog covers the
 * request. On success the code is stored as the inviter through CreditManager, a toast confirms it
 * and the screen closes. On failure a toast reports it and the user can try again.
 */
package global.juscall.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;

public class PromotionCodeActivity extends BaseTapJoySessionActivity {

    /**
     * Two places drive this button's enabled state: the text watcher, and showProgress and
     * hideProgress around the request.
     */
    private Button submitButton;
    private EditText codeInput;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_code);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Enter_referral_code));
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button acts like the system back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Despite its name this is not the lifecycle onStart: it takes a View and submits the entered
     * code. An empty field does nothing apart from hiding the keyboard.
     */
    public void onStart(View view) {
        // Posted, so the keyboard is hidden on a later pass of the message queue while the request
        // below goes ahead.
        codeInput.post(this::hideKeyboard);
        String promotionCode = codeInput.getText().toString();
        if (!TextUtils.isEmpty(promotionCode)) {
            showProgress();
            PaymentRecorder.recordPromotionCodePayment(promotionCode,
                    new PaymentRecorder.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            // The code is saved as inviter only after PaymentRecorder reports
                            // success.
                            CreditManager.setInviter(promotionCode);
                            Toast.makeText(PromotionCodeActivity.this, R.string.Verification_succeeded, Toast.LENGTH_SHORT).show();
                            hideProgress();
                            // The progress dialog is dismissed before finish, so no dialog window
                            // is left attached to a finishing activity.
                            finish();
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(PromotionCodeActivity.this, R.string.Verification_failed, Toast.LENGTH_SHORT).show();
                            // The screen stays open after a failure, so the code can be edited and
                            // sent again.
                            hideProgress();
                        }
                    });
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
    }

    private void initViews() {
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());

        TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.layout_text_input);
        codeInput = inputLayout.getEditText();

        TextWatcher codeChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Example: clearing the field to "" disables the button, and typing one character
                // enables it again.
                submitButton.setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        codeInput.addTextChangedListener(codeChangedListener);
    }

    private void showProgress() {
        // Disabled so that a second tap cannot start another request while this one is running.
        submitButton.setEnabled(false);
        // If a dialog is already showing, only its message is updated, so a second dialog is never
        // stacked on top.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.Wait_for_a_moment_please));
            return;
        }
        progressDialog = ProgressDialog.show(PromotionCodeActivity.this, null,
                getString(R.string.Wait_for_a_moment_please), true);
    }

    private void hideProgress() {
        submitButton.setEnabled(true);
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared so that the next showProgress creates a new dialog instead of checking a
            // dismissed one.
            progressDialog = null;
        }
    }
}
