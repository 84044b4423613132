/*
 * Stands in for the media engine of the cloud calling SDK (native in the original): audio streams.
 * Streams and sources are named as the constants of AudioManager and MediaRecorder.AudioSource.
 * No sound is played or recorded here: a start checks what it is given, and starting output sets
 * the audio route, which observers hear as event 3.
 */
package com.cyvabex.cloud.zmf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import org.json.JSONObject;

public class ZmfAudio {

    public static void initialize(Context context) {
    }

    /** The AudioManager stream type of that name, or -1. */
    public static int outputGetStreamType(String stream) {
        return constant(AudioManager.class, stream);
    }

    /** 0 once started, -1 for an unknown stream or a negative rate. */
    public static int outputStart(String stream, int sampleRate, int options) {
        if (outputGetStreamType(stream) < 0 || sampleRate < 0) {
            return -1;
        }
        Zmf.notifyObservers(3, new JSONObject());
        return 0;
    }

    /** 0 once started, -1 for an unknown source or a negative rate. */
    public static int inputStart(String source, int sampleRate, int options, int channels, int frames) {
        return constant(MediaRecorder.AudioSource.class, source) < 0 || sampleRate < 0 ? -1 : 0;
    }

    public static void inputStopAll() {
    }

    public static void outputStopAll() {
    }

    private static int constant(Class<?> holder, String name) {
        if (name == null) {
            return -1;
        }
        try {
            return holder.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }
}
