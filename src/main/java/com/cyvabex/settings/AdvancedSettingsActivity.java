/*
 * Hosts a screen of media and transport switches whose values live in the Mtc call and
 * provisioning databases rather than in shared preferences. The activity inflates a
 * single-fragment layout and adds AdvancedSettingsFragment on first creation. The fragment copies
 * the current SDK values into its preferences in onCreatePreferences and writes each user change
 * back in onPreferenceChange; some of those writes are followed by Mtc_ProfSaveProvision. The
 * "environment" entry holds no value and opens EnvironmentActivity when clicked.
 */
package com.cyvabex.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appbase.PaddedPreferenceFragment;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcCallDb;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcProvDb;
import com.cyvabex.resources.R;

public class AdvancedSettingsActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Advanced));

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment and adding another would stack a second copy in R.id.content.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new AdvancedSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key, and the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts as the listener for both value changes and clicks and dispatches on the preference key,
     * so the keys used here must match those in the advanced_settings XML.
     */
    public static class AdvancedSettingsFragment extends PaddedPreferenceFragment implements Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        private PreferenceScreen screen;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.advanced_settings);
            screen = (PreferenceScreen) findPreference("version_advanced_screen");

            EditTextPreference editTextPreference;

            // MDM Settings
            editTextPreference = (EditTextPreference) findPreference("version_advanced_mdm_server_ip");
            // The MDM fields start blank on every creation. Edits are echoed into their summary
            // and text but are not handed to the SDK.
            editTextPreference.setSummary((CharSequence) "");
            editTextPreference.setText("");
            editTextPreference.setOnPreferenceChangeListener(this);

            editTextPreference = (EditTextPreference) findPreference("version_advanced_mdm_server_port");
            editTextPreference.setSummary((CharSequence) "");
            editTextPreference.setText("");
            editTextPreference.setOnPreferenceChangeListener(this);

            // Bit Rate
            final String bitRate = String.valueOf(MtcCallDb.Mtc_CallDbGetVideoArsFixBitrate());
            // The fixed bitrate read from the call database is shown as both summary and editable
            // text, so the edit dialog opens with the current value.
            editTextPreference = (EditTextPreference) findPreference("version_advanced_fix_bitrate");
            editTextPreference.setSummary((CharSequence) bitRate);
            editTextPreference.setText(bitRate);

            editTextPreference.setOnPreferenceChangeListener(this);

            // 720P Resolution
            findPreference("version_advanced_resolution_720p").setOnPreferenceChangeListener(this);

            // Auto Resize
            CheckBoxPreference checkBoxPreference;

            checkBoxPreference = (CheckBoxPreference) findPreference("version_advanced_auto_resize");
            // Checkbox states come from the SDK, so the screen reflects the live configuration
            // each time it opens rather than a stored preference value.
            checkBoxPreference.setChecked(MtcCallDb.Mtc_CallDbGetResolutionControl());
            findPreference("version_advanced_auto_resize").setOnPreferenceChangeListener(this);

            // RED
            checkBoxPreference = (CheckBoxPreference) findPreference("version_advanced_audio_red");
            checkBoxPreference.setChecked(MtcCallDb.Mtc_CallDbGetAudioRed());
            findPreference("version_advanced_audio_red").setOnPreferenceChangeListener(this);

            // SDP Compress
            checkBoxPreference = (CheckBoxPreference) findPreference("version_advanced_sdp_compress");
            checkBoxPreference.setChecked(MtcCallDb.Mtc_CallDbGetSdpComp());
            findPreference("version_advanced_sdp_compress").setOnPreferenceChangeListener(this);

            // Environment
            findPreference("environment").setOnPreferenceClickListener(this);

            // TCP Mode
            checkBoxPreference = (CheckBoxPreference) findPreference("version_advanced_arc_tcp");
            // TCP mode is read from the provisioning database, while the switches around it read
            // the call database.
            checkBoxPreference.setChecked(MtcProvDb.Mtc_ProvDbGetArcTcpMode());
            findPreference("version_advanced_arc_tcp").setOnPreferenceChangeListener(this);

            // RUDP Mode
            checkBoxPreference = (CheckBoxPreference) findPreference("version_advanced_arc_rudp");
            checkBoxPreference.setChecked(MtcCallDb.Mtc_CallDbGetArcRudpMode());
            findPreference("version_advanced_arc_rudp").setOnPreferenceChangeListener(this);

            // NACK
            checkBoxPreference = (CheckBoxPreference) findPreference("version_advanced_nack");
            checkBoxPreference.setChecked(MtcCallDb.Mtc_CallDbGetAudioNackEnable());
            findPreference("version_advanced_nack").setOnPreferenceChangeListener(this);

            // SRTP: 0 off, 1 authentication only, 2 RTP and RTCP encrypted
            int srtpMode = 0;
            // Derives the list index from two SDK values. A crypto type of 0 gives index 0
            // whatever the RTCP flag is; otherwise encrypted RTCP gives 2 and unencrypted RTCP
            // gives 1. For example, crypto type 1 with RTCP encryption off selects index 1.
            if (MtcCallDb.Mtc_CallDbGetSrtpCryptoType() != 0){
                if (MtcCallDb.Mtc_CallDbGetSrtpEncryptRtcp()){
                    srtpMode = 2;
                }else{
                    srtpMode = 1;
                }
            }
            ListPreference listPreference = (ListPreference) findPreference("version_advanced_srtp");
            // The list's entries must hold at least three values so that indexes 0 to 2 exist.
            listPreference.setValueIndex(srtpMode);
            // The summary mirrors the visible entry text for the chosen index.
            listPreference.setSummary(listPreference.getEntry());
            listPreference.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true lets the library store the new value. Only the bitrate case can
            // return false, which leaves the field unchanged.
            switch (preference.getKey()) {
                case "version_advanced_fix_bitrate":
                    String val = (String) newValue;
                    try {
                        // Integer.valueOf throws NumberFormatException for "", for text such as
                        // "12a" and for values outside int range such as "3000000000". In those
                        // cases the SDK setter is never called.
                        MtcCallDb.Mtc_CallDbSetVideoArsFixBitrate(Integer.valueOf(val));
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field keeps the SDK's bitrate and the old text.
                        return false;
                    }
                    // Summary and text are set explicitly so that they show the accepted string at
                    // once.
                    preference.setSummary(val);
                    ((EditTextPreference) preference).setText(val);

                    break;
                case "version_advanced_resolution_720p":
                    // A two-state preference delivers a Boolean, so this unboxing cast holds only
                    // while the key stays a checkbox or switch.
                    boolean is720P = (boolean) newValue;
                    applyResolution720p(is720P);

                    break;
                case "version_advanced_auto_resize":
                    // The instanceof guard skips the SDK write when the value is not a Boolean,
                    // yet the method still returns true.
                    if (newValue instanceof Boolean) {
                        MtcCallDb.Mtc_CallDbSetResolutionControl((boolean)newValue);
                        // Persists the provisioning profile after the change. The TCP, RUDP and
                        // NACK cases below call only their setters.
                        MtcProf.Mtc_ProfSaveProvision();
                    }
                    break;
                case "version_advanced_audio_red":
                    if (newValue instanceof Boolean) {
                        MtcCallDb.Mtc_CallDbSetAudioRed((boolean)newValue);
                        MtcProf.Mtc_ProfSaveProvision();
                    }
                    break;
                case "version_advanced_sdp_compress":
                    if (newValue instanceof Boolean) {
                        MtcCallDb.Mtc_CallDbSetSdpComp((boolean)newValue);
                        MtcProf.Mtc_ProfSaveProvision();
                    }
                    break;
                case "version_advanced_arc_tcp":
                    if (newValue instanceof Boolean) {
                        MtcProvDb.Mtc_ProvDbSetArcTcpMode((boolean)newValue);
                    }
                    break;
                case "version_advanced_arc_rudp":
                    if (newValue instanceof Boolean) {
                        MtcCallDb.Mtc_CallDbSetArcRudpMode((boolean)newValue);
                    }
                    break;
                case "version_advanced_nack":
                    if (newValue instanceof Boolean) {
                        MtcCallDb.Mtc_CallDbSetAudioNackEnable((boolean)newValue);
                    }
                    break;
                case "version_advanced_mdm_server_ip":
                    String ipMdmServer = (String) newValue;
                    preference.setSummary(ipMdmServer);
                    ((EditTextPreference) preference).setText(ipMdmServer);
                    break;
                case "version_advanced_mdm_server_port":
                    String portMdmServer = (String) newValue;
                    preference.setSummary(portMdmServer);
                    ((EditTextPreference) preference).setText(portMdmServer);
                    break;
                case "version_advanced_srtp":
                    ListPreference srtpPreference = (ListPreference) preference;
                    String srtpValue = (String) newValue;
                    // The value is set before its index is looked up so that the list shows the
                    // new selection.
                    srtpPreference.setValue(srtpValue);
                    int idx = srtpPreference.findIndexOfValue(srtpValue);
                    // Mirrors the reading logic in onCreatePreferences. Index 0 sets crypto type
                    // 0, and index 1 enables crypto with RTP authentication but no encryption. Any
                    // other index, including the -1 that findIndexOfValue returns for an unknown
                    // value, encrypts both RTP and RTCP, so reopening the screen maps back to the
                    // same choice.
                    if (idx == 0) {
                        MtcCallDb.Mtc_CallDbSetSrtpCryptoType(0);
                    }else{
                        MtcCallDb.Mtc_CallDbSetSrtpCryptoType(1);
                        MtcCallDb.Mtc_CallDbSetSrtpAuthRtp(true);
                        if (idx == 1){
                            MtcCallDb.Mtc_CallDbSetSrtpEncryptRtp(false);
                            MtcCallDb.Mtc_CallDbSetSrtpEncryptRtcp(false);
                        }else{
                            MtcCallDb.Mtc_CallDbSetSrtpEncryptRtp(true);
                            MtcCallDb.Mtc_CallDbSetSrtpEncryptRtcp(true);
                        }
                    }
                    // The profile is saved after every SRTP change, including switching SRTP off.
                    MtcProf.Mtc_ProfSaveProvision();
                    break;
                default:
                    break;
            }

            return true;
        }

        // Both traffic modes are reset to index 0, whatever the new value is
        private void applyResolution720p(boolean is720P) {
            TrafficSettings.setWifiTrafficMode(getActivity(), 0);
            TrafficSettings.setCellularTrafficMode(getActivity(), 0);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Other keys are ignored, but the click is still reported as handled.
            if (preference.getKey().equals("environment")) {
                openEnvironmentSettings();
            }
            return true;
        }

        private void openEnvironmentSettings() {
            // Starts EnvironmentActivity on top of this one, so pressing back returns to the
            // advanced screen.
            Intent intent = new Intent(getActivity(), EnvironmentActivity.class);
            startActivity(intent);
        }
    }
}
