/*
 * Plays a raw resource one or more times, or without end, through one MediaPlayer on the
 * voice-call stream, and runs a caller's callback when playback finishes or fails. play resets the
 * player, loads the resource, stores the count, delay and callback, then prepares and starts.
 * onCompletion counts down the plays and either runs the callback or restarts the player after the
 * delay through a handler shared by all instances. stop leaves the player ready for another play,
 * while release frees it and leaves it null.
 */
package com.cyvabex.sdk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private MediaPlayer player = new MediaPlayer();
	private static Handler mainHandler = new Handler();
	private int loopCount;
	private long repeatDelay;
	private Runnable completionCallback;
    private Runnable repeatRunnable;
    
    public AudioPlayer() {
        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }
    
    public void release() {
    	if (player != null) {
            // Listeners are detached first so that the stop and reset during teardown cannot reach
            // onError or onCompletion and run the caller's callback.
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
    		player.stop();
    		player.reset();
    		player.release();
    		player = null;
    	}
    	completionCallback = null;
    	mainHandler.removeCallbacks(repeatRunnable);
    	repeatRunnable = null;
    }
    
    public void play(Context context, int resID, int loopCount, int repeatDelay, Runnable completionCallback) {
    	player.reset();
    	
    	setResource(context, resID);
    	this.loopCount = loopCount;
        this.repeatDelay = repeatDelay;
        this.completionCallback = completionCallback;
        
        // A negative count with no delay loops inside MediaPlayer, so onCompletion is not reached;
        // a negative count with a positive delay repeats through onCompletion instead.
        if (this.loopCount < 0 && repeatDelay <= 0) {
        	player.setLooping(true);
        }
        
		// Prepare and start failures are only printed, so no callback runs for them.
		try {
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void stop() {
    	if (player != null) {
    		player.stop();
    		player.reset();
    	}
    	// The callback is dropped and any pending restart removed, so a stopped player neither
    	// reports completion nor starts again.
    	completionCallback = null;
    	if (repeatRunnable != null) {
    		mainHandler.removeCallbacks(repeatRunnable);
    	}
    }
    
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
        // the caller's callback runs here instead.
        runCompletionCallback();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
    	// loopCount is the number of plays: with 2, the first completion drops it to 1 and
    	// schedules a restart, and the second drops it to 0 and runs the callback; 0 also ends
    	// after one play, and a negative count never ends here.
    	if (loopCount >= 0 && --loopCount <= 0) {
            runCompletionCallback();
    	}
    	else if (repeatDelay >= 0) {
            // One Runnable is built and reused, so release and stop can remove the pending restart
            // by reference.
            if (repeatRunnable == null) {
                repeatRunnable = new Runnable() {
                    
                    @Override
                    public void run() {
                        player.start();
                    }
                };
            }
            mainHandler.postDelayed(repeatRunnable, repeatDelay);
    	}
    }
    
    private void runCompletionCallback() {
        if (completionCallback != null) {
            completionCallback.run();
        }
    }
    
    private void setResource(Context context, int resID) {
        AssetFileDescriptor fd = context.getResources().openRawResourceFd(resID);
        if (fd == null) {
            return;
        }
        
        try {
            // Closing the descriptor right after setDataSource is allowed because MediaPlayer
            // keeps its own reference to the file.
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

}
