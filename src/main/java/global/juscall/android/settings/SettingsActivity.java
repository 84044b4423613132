/*
 * Hosts the settings screen. The activity sets up a toolbar with a back action and places a
 * preference fragment in its content container, and the fragment sends taps on the "about" and
 * "account" entries to their own screens. The static start method opens this screen from any
 * context.
 */
package global.juscall.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.MenuItem;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appbase.PaddedPreferenceFragment;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.R;
import com.cyvabex.settings.AccountActivity;

public class SettingsActivity extends BaseTapJoySessionActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);
        String title = getString(R.string.Settings);
        AppUtils.setupToolbarWithTitle(this, title);

        // The fragment is added only on a fresh create; after a recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes this screen; every other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PaddedPreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings);

            // findPreference returns null when R.xml.settings has no entry with that key, so both
            // keys must exist in that resource or these lines throw.
            findPreference("about").setOnPreferenceClickListener(this);
            findPreference("account").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            if (key.equals("about")) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
                return true;
            }

            if (key.equals("account")) {
                startActivity(new Intent(getActivity(), AccountActivity.class));
                return true;
            }

            return false;
        }
    }

}
