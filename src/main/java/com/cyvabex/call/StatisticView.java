package com.cyvabex.call;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.cyvabex.cloud.lemon.MtcCall;

/**
 * In-call overlay with the calling SDK's media statistics for the call, refreshed every second
 * while it is shown.
 */
public class StatisticView extends TextView {

    /** The session whose statistics are shown; CallActivity points it at the current call. */
    public static int callId;

    private boolean video;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            String stat = getMdmStat();
            setText(video ? stat + "\n\n" + MtcCall.Mtc_CallGetVideoStat(callId) : stat);
            postDelayed(this, 1000);
        }
    };

    public StatisticView(Context context, int sessionId) {
        super(context);
        callId = sessionId;
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(0xCC000000);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.MONOSPACE);
        setVisibility(GONE);
    }

    public boolean isDisplayed() {
        return getVisibility() == VISIBLE;
    }

    public void show(boolean isVideo) {
        video = isVideo;
        setVisibility(VISIBLE);
        removeCallbacks(refresh);
        refresh.run();
    }

    public void hide() {
        removeCallbacks(refresh);
        setVisibility(GONE);
    }

    /** The audio statistics of the current call. */
    public static String getMdmStat() {
        return MtcCall.Mtc_CallGetAudioStat(callId);
    }
}
