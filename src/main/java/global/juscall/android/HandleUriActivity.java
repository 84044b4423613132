/*
 * Activity with no UI that handles an incoming URI and then closes. For the expected scheme, it
 * opens the call screen if the user is logged in. Otherwise it opens the main task, but only when
 * the host is "openapp". Every path ends in finish().
 */
package global.juscall.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.sdk.MtcDelegate;

import global.juscall.android.call.CallActivity;
import global.juscall.android.main.MainActivity;

public class HandleUriActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Missing intent data becomes an empty scheme, which fails the check below, so the
        // activity simply finishes.
        String scheme = uri == null ? "" : uri.getScheme();
        if (TextUtils.equals(scheme, "juscall")) {
            if (MtcDelegate.isLoggedIn()) {
                startCallActivity();
            } else if (uri != null) {
                if ("openapp".equals(uri.getHost())) {
                    MainActivity.startNewTask(this);
                }
            }
        }
        finish();
    }

    private void startCallActivity() {
        Intent intent = new Intent(this, CallActivity.class);
        // NEW_TASK is needed because the call screen may be started from an external link.
        // CLEAR_TOP with SINGLE_TOP reuses an existing call screen instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
