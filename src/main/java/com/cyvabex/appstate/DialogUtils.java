package com.cyvabex.appstate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cyvabex.res.R;

public class DialogUtils {

    /**
     * Tells that the call cannot go on without the microphone. End call runs onEndCall, Cancel
     * only closes the dialog.
     */
    public static void showEndCallDialog(Activity activity, DialogInterface.OnClickListener onEndCall) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.Microphone_error)
                .setMessage(R.string.Microphone_error_description)
                .setPositiveButton(R.string.End_call, onEndCall)
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }
}
