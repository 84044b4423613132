/*
 * Edits the per-environment connection settings (app key, router and access entry) kept by
 * EnvironmentConfig. The activity hosts EnvironmentSettingsFragment, which loads the values for
 * the currently selected environment index into its text fields and writes each edit under that
 * index's prefixed key. It also reloads every field whenever the environment type changes in
 * shared preferences. The listener registered in onCreatePreferences is removed in onDestroy, so
 * those two calls must stay paired.
 */
package com.cyvabex.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appbase.PaddedPreferenceFragment;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.R;

public class EnvironmentActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Environment));

        // Adds the fragment only on a fresh start, because a recreated activity already has the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new EnvironmentSettingsFragment())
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
     * Listens to its own field edits and to raw shared-preference changes; the latter catches
     * environment type changes made by any writer.
     */
    public static class EnvironmentSettingsFragment extends PaddedPreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceChangeListener {

        /**
         * Kept so that onDestroy unregisters the same instance that was registered.
         */
        private SharedPreferences sharedPreferences;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.environment_settings);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            // Fills summaries and texts immediately and attaches this fragment as the change
            // listener of the three text fields.
            updateSummaries();
        }

        @Override
        public void onDestroy() {
            // Unregistering stops callbacks from reaching a destroyed fragment, where
            // getActivity() would return null.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

            super.onDestroy();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // A null value becomes "", so clearing a field stores an empty string. The
            // EnvironmentConfig getters then fall back to their defaults.
            String value = newValue == null ? "" : newValue.toString();

            if (EnvironmentConfig.KEY_ENVIRONMENT_TYPE.equals(key)) {
                // Returning false rejects the change, so this path never alters the stored
                // environment type.
                return false;
            } else if (EnvironmentConfig.KEY_APP_KEY.equals(key)) {
                // The value is stored under a key prefixed with the current environment index,
                // such as "1;environment_app_key" for index 1, rather than under the preference's
                // own key.
                EnvironmentConfig.putStoredString(getActivity(),
                        EnvironmentConfig.getEnvironmentType(getActivity()),
                        EnvironmentConfig.KEY_APP_KEY,
                        value);
            } else if (EnvironmentConfig.KEY_ROUTER.equals(key)) {
                EnvironmentConfig.putStoredString(getActivity(),
                        EnvironmentConfig.getEnvironmentType(getActivity()),
                        EnvironmentConfig.KEY_ROUTER,
                        value);
            } else if (EnvironmentConfig.KEY_ACCESS_ENTRY.equals(key)) {
                EnvironmentConfig.putStoredString(getActivity(),
                        EnvironmentConfig.getEnvironmentType(getActivity()),
                        EnvironmentConfig.KEY_ACCESS_ENTRY,
                        value);
            }

            // Rereads from storage so the summaries show what was saved. Returning true then lets
            // the library also store the value under the plain preference key.
            updateSummaries();

            return true;
        }

        private void updateSummaries() {
            final int envType = EnvironmentConfig.getEnvironmentType(getActivity());
            // The index is either a matched position or 0, so it is in bounds as long as the
            // environments array has at least one name.
            final String envName = EnvironmentConfig.getEnvironmentNames(getActivity())[envType];
            findPreference(EnvironmentConfig.KEY_ENVIRONMENT_TYPE)
                    .setSummary(envName);

            EditTextPreference editTextPreference;

            editTextPreference = (EditTextPreference) findPreference(EnvironmentConfig.KEY_APP_KEY);
            // The listener is reattached on every refresh, which simply replaces the same
            // listener.
            editTextPreference.setOnPreferenceChangeListener(this);
            final String appKey = EnvironmentConfig.getStoredString(getActivity(), envType, EnvironmentConfig.KEY_APP_KEY);
            editTextPreference.setSummary((CharSequence) appKey);
            // Shows only the stored string, not the default EnvironmentConfig falls back to, so an
            // unset value appears empty.
            editTextPreference.setText(appKey);

            editTextPreference = (EditTextPreference) findPreference(EnvironmentConfig.KEY_ROUTER);
            editTextPreference.setOnPreferenceChangeListener(this);
            String router = EnvironmentConfig.getStoredString(getActivity(), envType, EnvironmentConfig.KEY_ROUTER);
            editTextPreference.setSummary((CharSequence) router);
            editTextPreference.setText(router);

            editTextPreference = (EditTextPreference) findPreference(EnvironmentConfig.KEY_ACCESS_ENTRY);
            editTextPreference.setOnPreferenceChangeListener(this);
            final String accessEntry = EnvironmentConfig.getStoredString(getActivity(),
                    envType, EnvironmentConfig.KEY_ACCESS_ENTRY);
            editTextPreference.setSummary((CharSequence) accessEntry);
            editTextPreference.setText(accessEntry);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Other keys, including the prefixed ones this fragment writes, are ignored so that
            // each edit does not trigger a full refresh.
            if (EnvironmentConfig.KEY_ENVIRONMENT_TYPE.equals(key)) {
                updateSummaries();
            }
        }

    }
}
