package com.cyvabex.appbase;

import android.os.Bundle;

import com.cyvabex.app.JMainActivity;
import com.tapjoy.Tapjoy;

/**
 * Base of the home screen. It builds the screen in onSessionCreate once the launch checks of
 * JMainActivity have passed, and is the activity of the Tapjoy session while started.
 */
public abstract class BaseTapJoySessionMainActivity extends JMainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLaunched()) {
            onSessionCreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tapjoy.setActivity(this);
    }

    protected void onSessionCreate() {
    }
}
