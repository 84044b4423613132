/*
 * Chooses a call quality mode (0, 1 or 2) separately for Wi-Fi and cellular, and pushes the
 * matching audio and video parameters into MtcCallDb. Each getter starts from a country default
 * read from a resource array, then lets a stored profile value in range override it. The setters
 * persist the choice with Mtc_ProfSaveProvision and apply it at once only when it belongs to the
 * network the device is on now. applyTrafficMode re-applies the mode for the current network, as
 * reported by MtcDelegate.isMobileNetwork.
 */
package com.cyvabex.settings;

import android.content.Context;
import android.text.TextUtils;

import com.cyvabex.cloud.lemon.MtcCallDb;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.res.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.appstate.AppUtils;

import java.util.Arrays;
import java.util.List;

public class TrafficSettings {

    /**
     * Resource array cached on first use by resolveTrafficMode and shared by all callers; it
     * alternates a country code and a "wifiMode;cellularMode" pair.
     */
    private static String[] defaultSettings;
    /**
     * A mode name's index in this list is its numeric mode: "hd" is 0, "clear" is 1, "smooth" is
     * 2.
     */
    private static final List<String> validModes = Arrays.asList(
            "hd",
            "clear",
            "smooth");

    public static void applyTrafficMode(Context context) {
        applyVideoPreset(context, MtcDelegate.isMobileNetwork() ? getCellularTrafficMode(context) : getWifiTrafficMode(context));
    }

    public static int getWifiTrafficMode(Context context) {
        // The default is computed even when a stored value exists, so the first call always loads
        // and checks the resource array. A stored value outside 0 to 2, such as "5", is ignored
        // and the country default is kept.
        int result = resolveTrafficMode(context, true);
        String val = MtcProfDb.Mtc_ProfDbGetExtParm("settings_wifi_traffic_mode");
        if (!TextUtils.isEmpty(val)) {
            int value = Integer.valueOf(val);
            if (value >= 0 && value <= 2) {
                result = value;
            }
        }
        return result;
    }

    public static int getCellularTrafficMode(Context context) {
        // Same rule as the Wi-Fi getter, using the second half of the country pair and its own
        // profile key.
        int result = resolveTrafficMode(context, false);
        String val = MtcProfDb.Mtc_ProfDbGetExtParm("settings_cellular_traffic_mode");
        if (!TextUtils.isEmpty(val)) {
            int value = Integer.valueOf(val);
            if (value >= 0 && value <= 2) {
                result = value;
            }
        }
        return result;
    }

    /**
     * Modes map to decreasing budgets: 0 sets bitrate mode 3 and a video ARS top value of 1500000,
     * 1 sets mode 2 and 750000, and 2 sets mode 1 and 400000 and also turns VAD on. All three send
     * and receive at width 640 with a height from AppUtils.getAdaptiveSize. Any other value
     * changes nothing.
     */
    public static void applyVideoPreset(Context context, int trafficMode) {
        switch (trafficMode) {
            case 0:
                MtcCallDb.Mtc_CallDbSetAnUsePresetVideoParams(false);
                MtcCallDb.Mtc_CallDbSetAnBitrateMode(3);
                int anHeight = AppUtils.getAdaptiveSize(context, 640);
                MtcCallDb.Mtc_CallDbSetAnVideoSendResolution(640, anHeight);
                MtcCallDb.Mtc_CallDbSetAnVideoRecvResolution(640, anHeight);
                MtcCallDb.Mtc_CallDbSetArsEnable(true);
                MtcCallDb.Mtc_CallDbSetVoiceArsParam(70000, 25000);
                MtcCallDb.Mtc_CallDbSetVadEnable(false);
                MtcCallDb.Mtc_CallDbSetVadMode((short) 0);
                MtcCallDb.Mtc_CallDbSetResolutionControlMode(1);
                MtcCallDb.Mtc_CallDbSetVideoArsParm(1500000, 50000, 30, 0);
                MtcCallDb.Mtc_CallDbSetSmallNaluEnable(true);
                MtcCallDb.Mtc_CallDbSetTtoSend(false);
                MtcCallDb.Mtc_CallDbSetTtoRecv(false);
                break;
            case 1:
                MtcCallDb.Mtc_CallDbSetAnUsePresetVideoParams(false);
                MtcCallDb.Mtc_CallDbSetAnBitrateMode(2);
                int voHeight = AppUtils.getAdaptiveSize(context, 640);
                MtcCallDb.Mtc_CallDbSetAnVideoSendResolution(640, voHeight);
                MtcCallDb.Mtc_CallDbSetAnVideoRecvResolution(640, voHeight);
                MtcCallDb.Mtc_CallDbSetArsEnable(true);
                MtcCallDb.Mtc_CallDbSetVoiceArsParam(50000, 10000);
                MtcCallDb.Mtc_CallDbSetVadEnable(false);
                MtcCallDb.Mtc_CallDbSetVadMode((short) 0);
                MtcCallDb.Mtc_CallDbSetResolutionControlMode(1);
                MtcCallDb.Mtc_CallDbSetVideoArsParm(750000, 50000, 30, 0);
                MtcCallDb.Mtc_CallDbSetSmallNaluEnable(true);
                MtcCallDb.Mtc_CallDbSetTtoSend(false);
                MtcCallDb.Mtc_CallDbSetTtoRecv(false);
                break;
            case 2:
                MtcCallDb.Mtc_CallDbSetAnUsePresetVideoParams(false);
                MtcCallDb.Mtc_CallDbSetAnBitrateMode(1);
                int vsHeight = AppUtils.getAdaptiveSize(context, 640);
                MtcCallDb.Mtc_CallDbSetAnVideoSendResolution(640, vsHeight);
                MtcCallDb.Mtc_CallDbSetAnVideoRecvResolution(640, vsHeight);
                MtcCallDb.Mtc_CallDbSetArsEnable(true);
                MtcCallDb.Mtc_CallDbSetVoiceArsParam(30000, 10000);
                MtcCallDb.Mtc_CallDbSetVadEnable(true);
                MtcCallDb.Mtc_CallDbSetVadMode((short) 0);
                MtcCallDb.Mtc_CallDbSetResolutionControlMode(1);
                MtcCallDb.Mtc_CallDbSetVideoArsParm(400000, 10000, 30, 0);
                MtcCallDb.Mtc_CallDbSetSmallNaluEnable(true);
                MtcCallDb.Mtc_CallDbSetTtoSend(false);
                MtcCallDb.Mtc_CallDbSetTtoRecv(false);
                break;
        }
    }

    /**
     * Persists before applying, so the saved profile holds the choice even on cellular, where the
     * preset is left untouched until applyTrafficMode runs on Wi-Fi.
     */
    static void setWifiTrafficMode(Context context, int trafficMode) {
        MtcProfDb.Mtc_ProfDbSetExtParm("settings_wifi_traffic_mode", String.valueOf(trafficMode));
        MtcProf.Mtc_ProfSaveProvision();

        if (!MtcDelegate.isMobileNetwork()) {
            applyVideoPreset(context, trafficMode);
        }
    }

    /**
     * Mirror of setWifiTrafficMode: the value is always stored but applied only while on a mobile
     * network.
     */
    static void setCellularTrafficMode(Context context, int trafficMode) {
        MtcProfDb.Mtc_ProfDbSetExtParm("settings_cellular_traffic_mode", String.valueOf(trafficMode));
        MtcProf.Mtc_ProfSaveProvision();

        if (MtcDelegate.isMobileNetwork()) {
            applyVideoPreset(context, trafficMode);
        }
    }

    // Entries alternate a country code and "wifiMode;cellularMode".
    private static void validateDefaults(String[] defaults) {
        // Starts at index 1 to visit only the pair strings; the first two ";" fields of each must
        // be names from validModes, otherwise IllegalArgumentException is thrown. Fields after the
        // second are not checked.
        for (int i = 1; i < defaults.length; i += 2) {
            String[] mm = defaults[i].split(";");
            for (int n = 0; n < 2; ++n) {
                if (validModes.indexOf(mm[n]) < 0) {
                    throw new IllegalArgumentException();
                }
            }
        }
    }

    private static int resolveTrafficMode(Context context, boolean wifi) {
        // Loaded and validated once; later calls reuse the cached array whatever Context they
        // pass.
        if (null == defaultSettings) {
            defaultSettings = context.getResources().getStringArray(R.array.traffic_mode_default_settings);
            validateDefaults(defaultSettings);
        }

        // Falls back to the first entry when the country code has no entry.
        String mode = "";
        String myCountry = MtcProfDb.Mtc_ProfDbGetCountryCode();
        // Example: with {"US","hd;clear","CN","clear;smooth"} and country "cn", i=0 stores
        // "hd;clear" as the fallback, and i=2 matches case-insensitively and replaces it, so Wi-Fi
        // gets 1 and cellular gets 2. With an unknown country the fallback "hd;clear" stays.
        for (int i = 0; i < defaultSettings.length; i += 2) {
            if (defaultSettings[i].equalsIgnoreCase(myCountry)) {
                mode = defaultSettings[i + 1];
                break;
            }

            // Only the first pair fills an empty mode, since later iterations find it already set.
            if (TextUtils.isEmpty(mode)) {
                mode = defaultSettings[i + 1];
            }
        }

        String[] modes = mode.split(";");
        // Index 0 of the pair is the Wi-Fi mode and index 1 the cellular mode; indexOf turns the
        // name into 0 to 2.
        return validModes.indexOf(modes[wifi ? 0 : 1]);
    }
}
