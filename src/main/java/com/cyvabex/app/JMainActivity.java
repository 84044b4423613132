/*
 * Base home screen whose creation runs three gates: it drops duplicate or Facebook-relaunched
 * instances that are not the task root, shows an exit dialog for SDK error states, and sends users
 * with no stored login to the guide or launch screen. Only an instance that passes all three
 * counts as launched, registers for SDK state changes and starts the sticky service. While
 * resumed, it toasts connection changes and schedules Facebook setup 200 ms after each resume.
 * State 19 sends the user back to login, and LoginDirectory's lock defers the restart until the
 * next resume when the screen is not in front.
 */
package com.cyvabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appbase.WeakHandler;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.login.BaseLaunchActivity;
import com.cyvabex.model.LoginDirectory;
import com.cyvabex.res.R;
import com.cyvabex.sdk.MtcDelegate;
import com.tencent.bugly.beta.Beta;

import global.juscall.android.GuideActivity;

public abstract class JMainActivity extends BaseActionBarActivity implements MtcDelegate.StateListener{
    /**
     * Message 9000 is sent 200 ms after onResume and removed in onPause, so Facebook setup runs
     * only if the screen stays resumed that long.
     */
    private static class MainHandler extends WeakHandler<JMainActivity> {
        public MainHandler(JMainActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(Message msg, JMainActivity owner) {
            switch (msg.what) {
                case 9000: {
                    JApplication.instance.getFacebookHelper().initFacebook(owner);
                    break;
                }
                default:
                    break;
            }
        }
    }
    private MainHandler handler = new MainHandler(this);

    /**
     * Static and shared by every instance, so whichever instance resumed or paused last decides
     * toasts and login restarts.
     */
    public static boolean isResumed = false;
    /**
     * Counts only fully launched instances: it rises at the end of onCreate and falls in onDestroy
     * when launched is true.
     */
    public static int instanceCount = 0;

    /**
     * The extra_new_instance extra lets finishIfDuplicate keep this launcher-style intent even
     * when the activity is not the task root.
     */
    public static void startNewTask(Context context) {
        Intent intent = new Intent(context, JApplication.instance.getHomeActivityClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_new_instance", true);
        context.startActivity(intent);
    }

    /**
     * CLEAR_TOP removes any activities above an existing home instance instead of stacking a new
     * one.
     */
    public static void restartTask(Context context) {
        Intent intent = new Intent(context, JApplication.instance.getHomeActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Reset before the gates, so an instance that fails one of them is never counted down in
        // onDestroy.
        launched = false;
        // finish a duplicate instance that is not the task root.
        if (finishIfDuplicate()) {
            return;
        }
        // exit if sdk is in error state.
        if (!checkState()) {
            return;
        }
        // goto guide if user has not logged on.
        if (!checkSdkReady()) {
            return;
        }

        launched = true;
        MtcDelegate.addListener(this);
        startStickyService();

        Beta.checkUpgrade(false, false);

        instanceCount++;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so that later getIntent calls see the newest intent instead of the one that
        // created the activity.
        setIntent(intent);

        JApplication.instance.getFacebookHelper().initFacebook(this);
    }

    @Override
    protected void onDestroy() {
        // Counted only for an instance that launched fully, as onCreate counts it.
        if (launched) {
            instanceCount--;
        }
        MtcDelegate.removeListener(this);
        MtcDelegate.cancelRelogin();
        // In state -3, the same state checkState reports with a dialog, the process exits here
        // before super.onDestroy runs.
        if (MtcDelegate.getState() == -3) {
            System.exit(0);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the last activity, the task moves to the back instead of finishing, and any exception
        // from that is only printed.
        if (AppUtils.getActivityCount(this) > 1) {
            super.onBackPressed();
        } else {
            try {
                moveTaskToBack(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        JApplication.log("onResume");
        handler.sendEmptyMessageDelayed(9000, 200);

        isResumed = true;
        AppCallbacks.dispatchResume();
        // The lock is set by startLogin while the screen was not resumed, so the deferred restart
        // happens on this resume and the lock is cleared first.
        if (LoginDirectory.getInstance().isLocked()) {
            LoginDirectory.getInstance().setLocked(false);
            restartTask(getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        // Removed before pausing so that a pending Facebook setup cannot run on a paused screen.
        handler.removeMessages(9000);
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code goToGuide uses.
        if (requestCode == 1000 && resultCode == Activity.RESULT_CANCELED) {
            // Exit if the guide or launch screen was canceled.
            exitApp();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStateChanged(int mtcState, int mtcErrorCode) {
        // States 15 and 18 choose between "network unavailable" (type -2) and "not connected", and
        // 16 reports connected. State 19 starts login and then falls through to 0, so it shows no
        // toast. Toasts appear only while resumed.
        int strId;
        switch (mtcState) {
            case 15:
            case 18:
                strId = (MtcDelegate.getNetworkType() == -2)
                        ? R.string.Network_unavailable
                        : R.string.Not_connected
                ;
                break;
            case 16:
                strId = R.string.Connected;
                break;
            case 19:
                startLogin();
            default:
                strId = 0;
                break;
        }
        if (strId != 0 && isResumed) {
            Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNetworkChanged(int networkType, int networkOwner) {
        // Toasts only while resumed, never in states 14 or 17, and only when the network type is
        // -2.
        if (!isResumed) {
            return;
        }

        int state = MtcDelegate.getState();
        if (state == 14 ||
                state == 17) {
            return;
        }


        if (networkType == -2) {
            Toast.makeText(this, R.string.Network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    protected boolean isLaunched() {
        return launched;
    }

    private boolean launched;

    /**
     * Marks the login as verified. A resumed screen restarts the task now and unlocks; otherwise
     * the lock makes the next onResume restart it. Then the SDK state is set to 1 and the stored
     * user is cleared.
     */
    private void startLogin() {
        LoginDirectory.getInstance().setVerified(true);
        if (isResumed) {
            restartTask(getApplicationContext());
            LoginDirectory.getInstance().setLocked(false);
        } else {
            LoginDirectory.getInstance().setLocked(true);
        }
        MtcDelegate.setState(1, 0);
        MtcDelegate.setLoginedUser(null);
    }

    /**
     * Cannot be dismissed by back or an outside touch, so OK, which exits, is the only way out.
     */
    private void showErrorDialog(String msg) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                    }
                })
                .create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Stops the sticky service and finishes this screen. The process itself keeps running.
     */
    private void exitApp() {
        stopService(new Intent(getApplicationContext(), JApplication.instance.getStickyServiceClass()));
        finish();
    }

    /**
     * Shows the guide until it has been seen once, and the launch screen after that, within this
     * package. The 1000 result code lets a cancel close the app.
     */
    protected void goToGuide() {
        stopService(new Intent(getApplicationContext(), JApplication.instance.getStickyServiceClass()));
        MtcDelegate.cancelRelogin();
        boolean isGuideShown = GuideActivity.isGuideShown(JApplication.instance);
        Intent intent;
        if (!isGuideShown) {
            intent = new Intent(GuideActivity.ACTION_GUIDE);
        } else {
            intent = new Intent(BaseLaunchActivity.launchAction);
        }
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 1000);
    }

    /**
     * Receivers are registered again for this activity after the service start.
     */
    protected void startStickyService() {
        startService(new Intent(getApplicationContext(), JApplication.instance.getStickyServiceClass()));
        MtcDelegate.registerReceivers(this);
    }

    /**
     * Only a non-root instance can be finished here. A launcher MAIN intent without
     * extra_new_instance, such as a tap on the app icon while the task exists, or any action
     * starting with "com.facebook.", finishes it.
     */
    private boolean finishIfDuplicate() {
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intentAction)
                    && !intent.hasExtra("extra_new_instance")) {
                finish();
                return true;
            }

            if (intentAction != null && intentAction.startsWith("com.facebook.")) {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * States -4 to -1 show an error dialog that exits the app, state 19 goes to login, and every
     * other state passes.
     */
    private boolean checkState() {
        switch (MtcDelegate.getState()) {
            case -4:
                showErrorDialog(getString(R.string.System_files_are_missing));
                return false;
            case -3:
                showErrorDialog(getString(R.string.Please_disconnect_with_computer));
                return false;
            case -2:
                showErrorDialog(getString(R.string.Unknown_error));
                return false;
            case -1:
                showErrorDialog(getString(R.string.The_device_is_not_supported));
                return false;
            case 19:
                startLogin();
                return false;
            default:
                return true;
        }
    }

    /**
     * With no stored user the guide flow opens and creation stops before the instance counts as
     * launched.
     */
    private boolean checkSdkReady() {
        if (MtcDelegate.getLoginedUser() == null) {
            goToGuide();
            return false;
        }
        return true;
    }
}
