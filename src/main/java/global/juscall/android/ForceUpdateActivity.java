/*
 * Shows a blocking update screen whose only action opens the app's store listing. Neither the back
 * key nor the toolbar lets the user leave it.
 */
package global.juscall.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.R;
import com.cyvabex.theme.ThemeHelper;

public class ForceUpdateActivity extends BaseTapJoySessionActivity {
    private Button updateButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, ForceUpdateActivity.class);
        // NEW_TASK lets callers without an activity context start this screen. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance and drops any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.App_update));

        // The up arrow is hidden so the toolbar offers no way out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        updateButton = (Button) findViewById(R.id.btn_check_for_update);
        updateButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        updateButton.setOnClickListener(v -> onUpdateClicked(v));
    }

    private void onUpdateClicked(View v) {
        openStore();
    }

    @Override
    public void onBackPressed() {
        // Disable back key, move to background only.
        moveTaskToBack(true);
    }

    /**
     * Tries the store app first by pinning its package. If that app is absent,
     * ActivityNotFoundException leads to a plain view intent for the second URL, which any capable
     * handler may open. If that also fails, nothing happens and the screen stays.
     */
    public void openStore() {
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(
                Uri.parse(getString(R.string.juscall_market_url)));
        goToMarket.setPackage("com.android.vending");
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            Intent goToGooglePlay = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(getString(R.string.juscall_google_play_url)));
            try {
                startActivity(goToGooglePlay);
            } catch (ActivityNotFoundException anfe2) {
            }
        }
    }
}
