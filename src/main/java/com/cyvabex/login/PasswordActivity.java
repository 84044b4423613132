/*
 * Lets the user set a first password or change the existing one stored in MtcUeDb. onCreate picks
 * the mode once through needsPasswordSet. In set mode the old-password field is hidden and its
 * views stay null, so every later use of them checks for null first. onSetPassword validates the
 * fields, shows a progress dialog and calls Mtc_UeChangePassword with the callbackId registered in
 * onCreate. The outcome returns through mtcNotified as an ok or failure notification. On success
 * the new password is stored and the activity finishes; on failure an error dialog explains why.
 */
package com.cyvabex.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcNotify;
import com.cyvabex.theme.ThemeHelper;

public class PasswordActivity extends BaseActionBarActivity implements View.OnClickListener, View.OnFocusChangeListener, MtcNotify.NotifyCallback {

    private ImageButton oldShowPasswordButton;
    private ImageButton newShowPasswordButton;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private Button nextButton;
    private ProgressDialog progressDialog;
    /**
     * Id returned by MtcNotify.addCallback in onCreate; it is passed to Mtc_UeChangePassword and
     * used in onDestroy to unregister.
     */
    private int callbackId;
    /**
     * Fixed in onCreate. True hides the old-password field, skips the old-password checks and
     * picks the "set" wording for the title, toasts and error dialogs.
     */
    private boolean settingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        // Evaluated once per creation, so a password stored while the screen is open does not
        // switch the mode.
        settingPassword = needsPasswordSet();
        AppUtils.setupToolbarWithTitle(this, getString(settingPassword ? R.string.Set_password : R.string.Change_password));

        View oldPassword = findViewById(R.id.old_password);
        if(settingPassword){
            oldPassword.setVisibility(View.GONE);
        }else {
            oldPassword.setVisibility(View.VISIBLE);
            oldPasswordInput = (EditText) oldPassword.findViewById(R.id.et_password);
            oldPasswordInput.setOnFocusChangeListener(this);
            oldPasswordInput.setHint(getString(R.string.Enter_your_old_password));

            oldShowPasswordButton = (ImageButton) oldPassword.findViewById(R.id.btn_show_password);
            oldShowPasswordButton.setOnClickListener(this);
            // The eye button shows only while its field has focus; onFocusChange keeps it in step
            // afterwards.
            oldShowPasswordButton.setVisibility(oldPasswordInput.hasFocus() ? View.VISIBLE : View.INVISIBLE);
            // Selected means masked text in onClick, so the first tap deselects the button and
            // reveals the password.
            oldShowPasswordButton.setSelected(true);
            oldShowPasswordButton.setBackgroundDrawable(ThemeHelper.createOptionalRipple());
        }

        View newPassword = findViewById(R.id.new_password);
        newPasswordInput = (EditText) newPassword.findViewById(R.id.et_password);
        newPasswordInput.setOnFocusChangeListener(this);
        newPasswordInput.setHint(getString(R.string.Set_new_password));

        newShowPasswordButton = (ImageButton) newPassword.findViewById(R.id.btn_show_password);
        newShowPasswordButton.setOnClickListener(this);
        newShowPasswordButton.setVisibility(newPasswordInput.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        newShowPasswordButton.setSelected(true);
        nextButton = (Button) findViewById(R.id.btn_next);
        // Runs after all views are looked up; its null checks cover the old-password views that
        // set mode never assigns.
        updateButtonBackgrounds();
        callbackId = MtcNotify.addCallback(this);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        MtcNotify.removeCallback(callbackId, this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // In change mode the keyboard is hidden first, and the real finish runs 100 ms later on
        // the field's queue. In set mode the activity finishes at once.
        if (oldPasswordInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(oldPasswordInput.getWindowToken(), 0);
            oldPasswordInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PasswordActivity.super.finish();
                }
            }, 100);
            return;
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }

        // The home item is also passed to the superclass, whose return value is used.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == oldPasswordInput) {
            oldShowPasswordButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        } else if (v == newPasswordInput) {
            newShowPasswordButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The selection is flipped before the branches read it, so they see the new state:
        // selected masks the text and unselected shows it.
        v.setSelected(!v.isSelected());

        if(v == oldShowPasswordButton){
            if (v.isSelected()) {
                oldPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                oldPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            // Moves the cursor back to the end of the text after the input type change.
            Selection.setSelection(oldPasswordInput.getEditableText(), oldPasswordInput.getText().length());
        } else if (v== newShowPasswordButton){
            if (v.isSelected()) {
                newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            Selection.setSelection(newPasswordInput.getEditableText(), newPasswordInput.getText().length());
        }
    }

    @Override
    public void mtcNotified(String notify, int arg1, String arg2) {
        // Only these two notification names are handled; arg1 and arg2 are not checked, and any
        // other notification is ignored.
        if("MtcUeChangePasswordOkNotification".equals(notify)){
            onPasswordChanged();
        } else if("MtcUeChangePasswordDidFailNotification".equals(notify)){
            onPasswordChangeFailed();
        }
    }

    /**
     * Only id type 1 can need a password; every other id type returns false. A password is needed
     * when it is null, equal to the device id, or shorter than 4 or longer than 16 characters. The
     * null test comes first, so length() is never called on null. For example, a stored "abc" (3
     * characters) returns true, while an 8-character password that differs from the device id
     * returns false.
     */
    public static boolean needsPasswordSet() {
        boolean needsSet = false;
        if(MtcUeDb.Mtc_UeDbGetIdType() == 1){
            String password = MtcUeDb.Mtc_UeDbGetPassword();
            needsSet = password == null || TextUtils.equals(MtcDelegate.getDeviceId(), password) || password.length() > 16 || password.length() < 4;
        }
        return needsSet;
    }

    /**
     * When validation fails, a toast has already been shown and no progress dialog appears. The
     * stored password, not the typed one, is sent as the old password; in change mode validation
     * has already required the two to be equal.
     */
    public void onSetPassword(View v) {
        if (oldPasswordInput != null) {
            hideKeyboard(oldPasswordInput);
        }
        hideKeyboard(newPasswordInput);
        final String newPassword = getValidNewPassword();
        if(newPassword == null){
            return;
        }
        showProgress();
        int state = MtcUe.Mtc_UeChangePassword(callbackId, MtcUeDb.Mtc_UeDbGetPassword(), newPassword);
        // A non-ZOK result means no notification will arrive, so the failure handler is posted on
        // MtcDelegate.handler instead.
        if(state != MtcConstants.ZOK){
            MtcDelegate.handler.post(new Runnable() {
                @Override
                public void run() {
                    onPasswordChangeFailed();
                }
            });
        }
    }

    private void onPasswordChanged() {
        hideProgress();
        // Reads the new password from the field again rather than keeping the validated value,
        // then saves the provision so the change persists.
        MtcUeDb.Mtc_UeDbSetPassword(newPasswordInput.getText().toString());
        MtcProf.Mtc_ProfSaveProvision();
        int toastTextId = settingPassword ? R.string.Set_password_successfully : R.string.Change_password_successfully;
        Toast.makeText(PasswordActivity.this, toastTextId, Toast.LENGTH_LONG).show();
        finish();
    }

    private void onPasswordChangeFailed() {
        hideProgress();
        // This network message is kept only when the network type is -2; any other type gets the
        // service-unavailable message.
        String message = getString(R.string.Please_check_the_network_and_try_again);
        // -2: no network available
        if (MtcDelegate.getNetworkType() == -2) {
            showErrorDialog(message);
        } else {
            message = getString(R.string.Service_temporarily_unavailable);
            showErrorDialog(message);
        }
    }

    /**
     * Returns null after a toast at the first failed check, in this order: empty old password,
     * then old password not matching the stored one (both in change mode only), then new password
     * length outside 4 to 16, then new password equal to the stored one. For example, a new
     * password of "abc" fails the length check.
     */
    private String getValidNewPassword() {
        String password = MtcUeDb.Mtc_UeDbGetPassword();
        if(!settingPassword) {
            String oldPassword = oldPasswordInput.getText().toString();
            if (TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(PasswordActivity.this, R.string.Please_enter_password, Toast.LENGTH_LONG).show();
                return null;
            }
            if (!TextUtils.equals(oldPassword, password)) {
                Toast.makeText(PasswordActivity.this, R.string.Old_password_incorrect, Toast.LENGTH_LONG).show();
                return null;
            }
        }
        String newPassword = newPasswordInput.getText().toString();
        if (TextUtils.isEmpty(newPassword) || newPassword.length() < 4 || newPassword.length() > 16) {
            Toast.makeText(PasswordActivity.this, R.string.Please_set_new_password, Toast.LENGTH_LONG).show();
            return null;
        }
        // This also applies in set mode, where the stored value may be the device id or another
        // invalid password.
        if (TextUtils.equals(password, newPassword)) {
            Toast.makeText(PasswordActivity.this, R.string.Password_is_the_same, Toast.LENGTH_LONG).show();
            return null;
        }
        return newPassword;
    }

    private void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(settingPassword ? R.string.Failed_to_set_password : R.string.Failed_to_change_password);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(R.string.OK, null);
        builder.create().show();
    }

    private void showProgress() {
        // Next is disabled on every call, but a dialog that is already showing is reused rather
        // than stacked.
        nextButton.setEnabled(false);
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = ProgressDialog.show(this, null, getString(R.string.Setting_password), true);
    }

    private void hideProgress() {
        // Re-enables Next even when no dialog exists, so onDestroy and both result paths can call
        // it freely.
        nextButton.setEnabled(true);
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void hideKeyboard(final View v) {
        // Posted to the view's queue, so the keyboard is hidden after the view's pending work has
        // run.
        v.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    /**
     * Applies themed drawables to the Next button, the fields and the eye buttons; the
     * old-password views are skipped when they were never looked up.
     */
    protected void updateButtonBackgrounds() {
        nextButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        if(oldPasswordInput != null){
            oldPasswordInput.setBackgroundDrawable(ThemeHelper.createTextFieldFocusBackground());
        }
        if(newPasswordInput != null){
            newPasswordInput.setBackgroundDrawable(ThemeHelper.createTextFieldFocusBackground());
        }

        if(oldShowPasswordButton != null){
            oldShowPasswordButton.setImageDrawable(ThemeHelper.createPasswordToggleBackground());
        }
        if(newShowPasswordButton != null){
            newShowPasswordButton.setImageDrawable(ThemeHelper.createPasswordToggleBackground());
        }
    }
}
