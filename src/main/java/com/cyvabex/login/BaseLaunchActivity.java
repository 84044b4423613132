/*
 * Entry screen that routes the user to login or sign-up and acts on their results. Its static
 * openMtcClient and completeLogin are shared with the sign-up screen. openMtcClient opens the
 * client under an id built from the type and number and applies stored settings. completeLogin
 * records the current user, dispatches state 1 and finishes the calling activity with RESULT_OK.
 * onLogin and onSignup go through PhonePermissions, while launchLoginActivity and
 * launchSignupActivity start requests 3 and 2, whose result codes 2 and 3 move the user between
 * the two flows. A remote-config listener shows a blocking maintenance dialog when a forced logout
 * is required.
 */
package com.cyvabex.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.app.AppCallbacks;
import com.cyvabex.app.JApplication;
import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcCliDb;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.model.LoginDirectory;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.MtcDelegate;
import com.tencent.bugly.beta.Beta;

import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.RemoteConfig;

public abstract class BaseLaunchActivity extends BaseActionBarActivity implements RemoteConfig.ConfigListener {

    public static String launchAction = "com.juphoon.cyvabex.action.LAUNCH";

    public static void openMtcClient(int type, String userNumber) {
        String cliId;
        // Type 1 uses the number as the id. Other types are prefixed: type 2 with number "123"
        // gives "2)123".
        if (type == 1) {
            cliId = userNumber;
        } else {
            cliId = type + ")" + userNumber;
        }
        MtcCli.Mtc_CliOpen(cliId);
        // The version check runs after the client is opened, and is followed by applying all
        // stored client settings and saving the provision.
        String curVer = AppUtils.getVersionName(JApplication.instance);
        JApplication.instance.onAppVersionChanged(curVer);
        MtcCliDb.Mtc_CliDbApplyAll();
        MtcProf.Mtc_ProfSaveProvision();

        AppCallbacks.dispatchStart();

        EventLogger.logEvent("launchCreate");
    }

    public static void completeLogin(Activity activity) {
        MtcDelegate.setLoginedUser(MtcProf.Mtc_ProfGetCurUser());
        MtcDelegate.saveAnonymousUser(MtcDelegate.isPhoneAccount());
        AppCallbacks.dispatchState(1);

        // RESULT_OK is what onActivityResult treats as success for requests 2 and 3.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // An already verified directory starts the login flow at once, but the rest of the setup
        // below still runs.
        if(LoginDirectory.getInstance().isVerified()){
            onLogin(null);
        }

        Beta.checkUpgrade(false, false);

        initLaunch(this);

        RemoteConfig.getInstance().addListener(this);
        RemoteConfig.getInstance().fetchRemoteConfig();
    }

    protected abstract void initLaunch(Activity activity);

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so the entry screen stays
        // alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login result: OK opens home, 2 restarts login, and 3 (account not found) logs "notExist"
        // and opens sign-up. Any other code, cancel included, does nothing.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                PaymentRecorder.uploadDeviceId();

                EventLogger.logEvent("signupLoginResult", "action", "login", "type", "phone", "result", "Ok");

                Intent home = new Intent(BaseLaunchActivity.this, JApplication.instance.getHomeActivityClass());
                // CLEAR_TOP with the new-instance extra opens home on top of a cleared stack
                // before this screen finishes.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.putExtra("extra_new_instance", true);
                startActivity(home);
                finish();
            } else if (resultCode == 2){
                onLogin(null);
            } else if (resultCode == 3){
                EventLogger.logEvent("signupLoginResult", "action", "login", "type", "phone", "result", "notExist");
                onSignup(null);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                PaymentRecorder.uploadDeviceId();

                EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "Ok");

                Intent home = new Intent(BaseLaunchActivity.this, JApplication.instance.getHomeActivityClass());
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.putExtra("extra_new_instance", true);
                startActivity(home);
                finish();
            } else if (resultCode == 2){
                EventLogger.logEvent("signupLoginResult", "action", "signup", "type", "phone", "result", "alreadyExist");
                onLogin(null);
            } else if (resultCode == 3){
                onSignup(null);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PhonePermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    public void onLogin(View v) {
        PhonePermissions.requestPhoneStateForLogin(this);
    }

    void launchLoginActivity() {
        EventLogger.logEvent("signupLoginClick", "action", "login", "type", "phone");
        Intent login = new Intent(BaseJTLoginActivity.LOGIN_ACTION);
        // Setting the package keeps this implicit intent inside the app.
        login.setPackage(getPackageName());
        startActivityForResult(login, 3);
    }

    public void onSignup(View v) {
        PhonePermissions.requestPhoneStateForSignup(this);
    }

    void launchSignupActivity() {
        EventLogger.logEvent("signupLoginClick", "action", "signup", "type", "phone");
        Intent intent = new Intent(BaseJTSignupActivity.signupAction);
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onDestroy() {
        RemoteConfig.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onConfigChanged() {
        checkMaintenance();
    }

    private AlertDialog maintenanceDialog;

    private void showMaintenanceDialog(){
        // This guard keeps repeated config changes from stacking maintenance dialogs.
        if(maintenanceDialog != null && maintenanceDialog.isShowing()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.Server_is_being_maintained_description);
        builder.setPositiveButton(R.string.OK, this::onMaintenanceOkClick);
        // The dialog cannot be dismissed by back or by touching outside. Its only button finishes
        // this screen.
        builder.setCancelable(false);
        maintenanceDialog = builder.create();
        maintenanceDialog.setCanceledOnTouchOutside(false);
        maintenanceDialog.show();
    }

    private void onMaintenanceOkClick(DialogInterface dialog, int which){
        finish();
    }

    private void checkMaintenance(){
        // The check runs on every config change notification, after the fetch started in onCreate.
        if(RemoteConfig.getInstance().needsForceLogout(this)){
            showMaintenanceDialog();
        }
    }
}
