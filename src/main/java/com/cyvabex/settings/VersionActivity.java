/*
 * Shows the app's version and the versions of its native libraries as a preference list and leads
 * to the advanced settings screen. The activity adds VersionFragment once. The fragment fills the
 * summaries from the SDK version getters in onCreatePreferences and opens AdvancedSettingsActivity
 * when the "version_advanced" entry is clicked. Static helpers format the installed package's
 * version name, with or without a shortened version code.
 */
package com.cyvabex.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.MenuItem;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appbase.PaddedPreferenceFragment;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcMedia;
import com.cyvabex.cloud.lemon.MtcVer;
import com.cyvabex.cloud.zmf.Zmf;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.MtcDelegate;

public class VersionActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Version));

        // Adds the fragment only on a fresh start, because a recreated activity already has the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new VersionFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Summaries are set once at creation, and none of these entries can be edited.
     */
    public static class VersionFragment extends PaddedPreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.version);

            findPreference("version_appname")
                    .setTitle(MtcDelegate.getAppLabel());

            // Version
            findPreference("version_appname")
                    .setSummary(getVersionNameWithCode(getActivity()) + " " + AppUtils.getMetaData(getActivity(), "UMENG_CHANNEL"));

            // Libraries
            findPreference("version_avatar")
                    .setSummary(MtcVer.Mtc_GetAvatarVersion());
            findPreference("version_giraffe")
                    .setSummary(MtcVer.Mtc_GetGiraffeVersion());
            findPreference("version_grape")
                    .setSummary(Zmf.getVersion());
            findPreference("version_lemon")
                    .setSummary(MtcVer.Mtc_GetLemonVersion());
            findPreference("version_melon")
                    .setSummary(MtcMedia.Mtc_GetMelonVersion());
            findPreference("version_watermelon")
                    .setSummary(MtcMedia.Mtc_GetMmeVersion());

            // Advanced
            findPreference("version_advanced")
                    .setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Other keys are ignored, but the click is still reported as handled.
            if ("version_advanced".equals(preference.getKey())) {
                startActivity(new Intent(getActivity(), AdvancedSettingsActivity.class));
            }
            return true;
        }

        // Version name followed by the last five digits of the version code
        public static String getVersionNameWithCode(Context context) {
            PackageManager manager = context.getPackageManager();
            String version = "";
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // Keeps the last five digits of the version code. For example, versionCode 1234567
                // gives "34567", so a version name x becomes "x (34567)".
                String pureVersion = Integer.toString(info.versionCode);
                version = info.versionName + " (" + pureVersion.substring(pureVersion.length() - 5) + ")";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return version;
        }

        public static String getVersionName(Context context) {
            PackageManager manager = context.getPackageManager();
            String version = "";
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // Uses the same lookup as above without the code suffix and returns "" if the
                // package isn't found.
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return version;
        }
    }
}
