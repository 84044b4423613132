/*
 * Tracks Bluetooth headsets through the headset profile proxy and routes call audio over SCO to
 * one chosen headset. startBluetooth requests the proxy. Once the proxy connects, headsets that
 * are already connected are reported, and a receiver follows connection and audio state
 * broadcasts, reporting changes through the four abstract callbacks. connectDevice picks a tracked
 * headset and starts a timer that retries SCO setup each second until the audio-connected
 * broadcast cancels it. disconnectDevice, stop and stopBluetooth undo these steps, and
 * stopBluetooth also reports each tracked headset as disconnected.
 */
package com.cyvabex.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

public abstract class BluetoothHeadsetManager {

    protected Context context = null;
    private AudioManager audioManager = null;
    private BluetoothAdapter adapter = null;
    private BluetoothHeadset headset = null;
    /**
     * The headset chosen by connectDevice for SCO audio. It is null when no headset is chosen or
     * the last request timed out.
     */
    private BluetoothDevice device = null;
    /**
     * Headsets reported as connected. Membership checks keep a headset from being reported
     * connected twice, or reported disconnected without having been reported connected.
     */
    private HashSet<BluetoothDevice> devices = new HashSet<BluetoothDevice>();

    /**
     * True after a proxy request succeeds and until it is stopped; startBluetooth checks it so the
     * proxy is not requested twice.
     */
    private boolean started;

    private BroadcastReceiver stateReceiver = null;
    private CountDownTimer stateTimer = null;
    private boolean scoPending; // has SCO connection request been issued
    private boolean scoConnected; // is SCO audio connected
    private CountDownTimer scoTimer = null;

    public BluetoothHeadsetManager(Context ctx) {

        context = ctx;

        adapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // The listener is built here and used only by startProfileProxy, which hands it to
        // getProfileProxy; the platform calls it back when the proxy connects or goes away.
        profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                Log.d("MtcBluetooth", "Profile listener onServiceDisconnected");
                // Clearing started before stopBluetooth lets a later startBluetooth request the
                // proxy again.
                started = false;
                stopBluetooth();
            }

            @TargetApi(11)
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.d("MtcBluetooth", "Profile listener onServiceConnected");

                // The proxy is kept for the SCO start and stop calls and for closeProfileProxy.
                headset = (BluetoothHeadset) proxy;

                // Handle already connected headsets
                List<BluetoothDevice> devs = headset.getConnectedDevices();
                for (BluetoothDevice dev : devs) {
                    if (!devices.contains(dev)) {
                        devices.add(dev);
                        onHeadsetConnected(dev.getAddress(), dev.getName());
                    }
                }

                // Tracks headset connection and SCO audio state changes
                audioReceiver = new BroadcastReceiver() {

                    @TargetApi(11)
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        // Any action other than a connection change is handled as an audio state
                        // change, since the receiver is registered for only these two actions.
                        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                            // A missing state extra reads as disconnected.
                            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            Log.d("MtcBluetooth", "\nAction = " + action + "\nState = " + state);
                            // Intermediate states such as connecting or disconnecting fall through
                            // both branches and are ignored.
                            if (state == BluetoothHeadset.STATE_CONNECTED) {
                                if (!devices.contains(dev)) {
                                    devices.add(dev);
                                    onHeadsetConnected(dev.getAddress(), dev.getName());
                                }
                            } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                                // If the headset that went away is the chosen one, its pending SCO
                                // request is cancelled and the choice is cleared, so connectDevice
                                // can choose again.
                                if (dev.equals(device)) {
                                    if (scoPending) {
                                        scoPending = false;
                                        scoTimer.cancel();
                                    }
                                    device = null;
                                }
                                if (devices.contains(dev)) {
                                    devices.remove(dev);
                                    onHeadsetDisconnected(dev.getAddress());
                                }

                            }
                        } else {
                            // A missing state extra reads as audio disconnected.
                            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                            Log.d("MtcBluetooth", "\nAction = " + action + "\nState = " + state);
                            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                                Log.d("MtcBluetooth", "\nHeadset audio connected");
                                // A working audio link ends the retry timer. The scoConnected
                                // check makes onScoAudioConnected run once per link even if the
                                // broadcast repeats.
                                if (scoPending) {
                                    scoPending = false;
                                    scoTimer.cancel();
                                }

                                if (!scoConnected) {
                                    scoConnected = true;
                                    onScoAudioConnected();
                                }
                            } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                                // Below API 18, SCO is stopped through AudioManager. From 18 on,
                                // the stop method is looked up by reflection on the proxy object,
                                // and any failure is printed and ignored.
                                if (Build.VERSION.SDK_INT < 18) {
                                    audioManager.stopBluetoothSco();
                                    audioManager.setBluetoothScoOn(false);
                                } else {
                                    try {
                                        Method m = headset.getClass().getDeclaredMethod("stopScoUsingVirtualVoiceCall", BluetoothDevice.class);
                                        m.invoke(headset, device);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (scoConnected) {
                                    scoConnected = false;
                                    onScoAudioDisconnected();
                                }
                                Log.d("MtcBluetooth", "Headset audio disconnected");
                            }
                        }
                    }
                };

                // The same receiver is registered under two filters, and the single
                // unregisterReceiver call in stopBluetooth removes both registrations.
                context.registerReceiver(audioReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                context.registerReceiver(audioReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
            }
        };

        // Ten seconds at one-second intervals, so SCO setup is tried about ten times before
        // onFinish gives up.
        scoTimer = new CountDownTimer(10000, 1000) {
            // Retries starting SCO audio on every tick until connected or timed out
            @TargetApi(11)
            @Override
            public void onTick(long millisUntilFinished) {
                if (Build.VERSION.SDK_INT < 18) {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                } else {
                    try {
                        Method m = headset.getClass().getDeclaredMethod("startScoUsingVirtualVoiceCall", BluetoothDevice.class);
                        m.invoke(headset, device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("MtcBluetooth", "onTick startVoiceRecognition");
            }

            @Override
            public void onFinish() {
                // On timeout, the pending flag and the chosen device are cleared, so the device can
                // be chosen again. No callback reports the failure.
                scoPending = false;
                device = null;
                Log.d("MtcBluetooth", "\nonFinish fail to connect to headset audio");
            }
        };
    }

    public abstract void onHeadsetConnected(String address, String name);

    public abstract void onHeadsetDisconnected(String address);

    public abstract void onScoAudioDisconnected();

    public abstract void onScoAudioConnected();

    /**
     * Returns true if the proxy was requested now or earlier. A failed request leaves started
     * false, so the next call tries again.
     */
    public boolean startBluetooth() {
        if (!started) {
            started = startProfileProxy();
        }
        return started;
    }

    /**
     * Example: with headset A chosen, connectDevice(A) returns true at once. connectDevice(B)
     * cancels any pending request for A, stops SCO if it is up, clears the choice, then picks B
     * from the tracked set and starts the retry timer. An address that is not tracked returns
     * false and leaves no headset chosen.
     */
    public boolean connectDevice(String address) {
        if (device != null) {
            if (device.getAddress().equals(address)) {
                return true;
            }
            if (scoPending) {
                scoPending = false;
                scoTimer.cancel();
            }
            // scoConnected is not cleared here; it changes only when the audio-disconnected
            // broadcast arrives.
            if (scoConnected) {
                if (Build.VERSION.SDK_INT < 18) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                } else {
                    try {
                        Method m = headset.getClass().getDeclaredMethod("stopScoUsingVirtualVoiceCall", BluetoothDevice.class);
                        m.invoke(headset, device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            device = null;
        }
        // A request that is still pending blocks starting another one, and the call returns false.
        if (!scoPending) {
            for (BluetoothDevice dev : devices) {
                if (dev.getAddress().equals(address)) {
                    device = dev;
                    scoPending = true;
                    scoTimer.start();
                    Log.d("MtcBluetooth", "Start link count down");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases the chosen headset: cancels a pending request, stops SCO audio if it is connected
     * and clears the choice. When no headset is chosen it does nothing and returns false.
     */
    public boolean disconnectDevice() {
        if (device != null) {
            if (scoPending) {
                scoPending = false;
                scoTimer.cancel();
            }
            if (scoConnected) {
                if (Build.VERSION.SDK_INT < 18) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                } else {
                    try {
                        Method m = headset.getClass().getDeclaredMethod("stopScoUsingVirtualVoiceCall", BluetoothDevice.class);
                        m.invoke(headset, device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            device = null;
            return true;
        }
        return false;
    }

    public void stop() {
        // Only a started manager is stopped. A proxy disconnect clears started and calls
        // stopBluetooth directly.
        if (started) {
            started = false;
            stopBluetooth();
        }
    }

    // Bluetooth connection status receiver
    private BroadcastReceiver audioReceiver = null;

    // Bluetooth headset proxy listener
    private BluetoothProfile.ServiceListener profileListener = null;

    /*
     * Requests the headset profile proxy if SCO is available.
     */
    private boolean startProfileProxy() {
        Log.d("MtcBluetooth", "startBluetooth11");
        // The proxy is requested only when a Bluetooth adapter exists and SCO is available outside
        // calls. getProfileProxy's result only says whether the request was made; the proxy itself
        // arrives later in onServiceConnected.
        if (null != adapter && audioManager.isBluetoothScoAvailableOffCall()) {
            return adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        }
        return false;
    }

    /*
     * Stops SCO audio, unregisters the receiver and releases the headset proxy.
     */
    @TargetApi(11)
    protected void stopBluetooth() {
        Log.d("MtcBluetooth", "stopBluetooth11");
        if (scoPending) {
            scoPending = false;
            scoTimer.cancel();
        }
        if (audioReceiver != null) {
            // Nulling the field after unregistering keeps a repeated stopBluetooth call from
            // unregistering the same receiver twice.
            context.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (headset != null) {
            if (Build.VERSION.SDK_INT < 18) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            } else {
                try {
                    Method m = headset.getClass().getDeclaredMethod("stopScoUsingVirtualVoiceCall", BluetoothDevice.class);
                    m.invoke(headset, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            // Clearing headset makes a later call skip stopping SCO and closing the proxy.
            headset = null;
        }
        // No longer tracked: the devices are reported gone, so a restart reports those still
        // connected again.
        for (BluetoothDevice dev : devices) {
            onHeadsetDisconnected(dev.getAddress());
        }
        devices.clear();
        device = null;
        // scoConnected is reset here without calling onScoAudioDisconnected.
        scoConnected = false;
    }

}
