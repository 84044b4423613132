/*
 * Headset manager that keeps the connected headsets as two parallel lists of addresses and names,
 * and tells an optional listener when either list changes. It also drives the speakerphone around
 * SCO audio. The speaker choice is remembered so it can be restored when SCO audio ends, and an
 * SCO connection resets it to off.
 */
package com.cyvabex.bluetooth;

import android.content.Context;
import android.media.AudioManager;

import com.cyvabex.sdk.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BluetoothAudioRouter extends BluetoothHeadsetManager {

    private static final String TAG = "BluetoothAudioRouter";
    /**
     * Index i of deviceNames and deviceAddresses belongs to the same headset, because entries are
     * added together at the end and removed together at one index.
     */
    public ArrayList<String> deviceNames = new ArrayList<String>();
    public ArrayList<String> deviceAddresses = new ArrayList<String>();
    private boolean speakerOn = false;

    public interface Listener {
        void onHeadsetChanged();
    }

    /**
     * Held weakly, so the router does not keep a registered listener alive.
     */
    private WeakReference<Listener> listenerRef;
    private Context context;

    public BluetoothAudioRouter(Context ctx) {
        super(ctx);
        // This field hides the base class's context field and holds the application context, while
        // the base class keeps the context that was passed in.
        context = ctx.getApplicationContext();
    }

    public void setListener(Listener listener) {
        listenerRef = listener == null ? null : new WeakReference<>(listener);
    }

    public Listener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }

    public boolean setSpeakerOn(boolean on) {
        // Any chosen headset is released first. The value returned is disconnectDevice's result,
        // which is true only if a headset was chosen before the call.
        boolean ret = super.disconnectDevice();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
        speakerOn = on;
        return ret;
    }

    @Override
    public void onScoAudioDisconnected() {
        if (DebugLog.debugEnabled) {
            DebugLog.logInfo(TAG, "onScoAudioDisconnected");
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Restores the speaker state last set through setSpeakerOn, which is false if an SCO
        // connection has happened since.
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    @Override
    public void onScoAudioConnected() {
        if (DebugLog.debugEnabled) {
            DebugLog.logInfo(TAG, "onScoAudioConnected");
        }
        speakerOn = false;
    }

    @Override
    public void onHeadsetDisconnected(String address) {
        if (DebugLog.debugEnabled) {
            DebugLog.logInfo(TAG, "onHeadsetDisconnected:" + address);
        }
        // The index found by address is used to remove both entries, which keeps the two lists
        // aligned.
        int i = deviceAddresses.indexOf(address);
        deviceAddresses.remove(i);
        deviceNames.remove(i);
        Listener listener = getListener();
        if (listener == null) {
            return;
        }
        listener.onHeadsetChanged();
    }

    @Override
    public void onHeadsetConnected(String address, String name) {
        deviceAddresses.add(address);
        deviceNames.add(name);
        if (DebugLog.debugEnabled) {
            DebugLog.logInfo(TAG, "onHeadsetConnected:" + name);
        }
        Listener listener = getListener();
        if (listener == null) {
            return;
        }
        listener.onHeadsetChanged();
    }

    public int getDeviceCount() {
        return deviceNames.size();
    }

}
