/*
 * Runs when a notification is opened. It wakes the screen and shows itself over the lock screen.
 * It then either hands itself to the Facebook helper or starts the home activity with this
 * intent's extras, and finishes in both cases.
 */
package com.cyvabex.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.cyvabex.app.JApplication;
import com.cyvabex.appstate.AppUtils;

public class PresentNotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        // The window flags are set at the very start of onCreate, before the window is shown.
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setAttributes(attrs);

        super.onCreate(bundle);

        // A count above one takes the Facebook path; a count of one or less starts the home
        // activity instead.
        if (AppUtils.getActivityCount(this) > 1) {
            JApplication.instance.getFacebookHelper().initFacebook(this);
        } else {
            Intent newIntent = new Intent(this, JApplication.instance.getHomeActivityClass());
            newIntent.setAction(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Marks the launch for the home activity.
            newIntent.putExtra("extra_new_instance", true);

            // Copies every extra of the launching intent, so the home activity receives what this
            // activity was started with.
            newIntent.putExtras(getIntent());
            startActivity(newIntent);
        }
        // Runs on both paths, so this activity never stays in the back stack.
        finish();
    }
}
