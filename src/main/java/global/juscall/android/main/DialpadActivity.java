/*
 * Shows the dialpad layout under a toolbar with an empty title and a navigation icon tinted in the
 * theme's primary color. start opens it from any Context, and the toolbar's home button acts as
 * back.
 */
package global.juscall.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;

public class DialpadActivity extends BaseTapJoySessionActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, DialpadActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad);
        AppUtils.setupToolbarWithTitle(this, "");
        AppUtils.tintNavigationIcon(this, getResources().getColor(R.color.theme_default_primary));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home item is handled here; every other item goes to the superclass.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
