/*
 * Makes CallActivity.startAudio wait for the record-audio permission; when the permission is
 * already held, the answering and sync flags pass straight through. Otherwise the flags are stored
 * in a static pending action and the system dialog is shown with request code 2. On the result for
 * that code, a full grant runs the pending action and any denial calls confirmEndCall on the
 * activity. The pending action is cleared in both cases.
 */
package global.juscall.android.call;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.util.PermissionCheck;
import permissions.util.PermissionRequest;

final class CallPermissionHelper
{
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    /**
     * Static, so a second request made before the first result arrives overwrites the first.
     */
    private static PermissionRequest pendingRequest;

    static void requestPermissions(CallActivity activity, boolean answering, boolean sync)
    {
        if (PermissionCheck.hasPermissions(activity, PERMISSIONS))
        {
            activity.startAudio(answering, sync);
        }
        else
        {
            pendingRequest = new PendingCallAction(activity, answering, sync);
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 2);
        }
    }

    static void handlePermissionsResult(CallActivity activity, int requestCode, int[] grantResults)
    {
        if (requestCode == 2)
        {
            if (PermissionCheck.allGranted(grantResults))
            {
                if (pendingRequest != null)
                {
                    pendingRequest.onPermissionGranted();
                }
            }
            else
            {
                activity.confirmEndCall();
            }
            pendingRequest = null;
        }
    }

    private static final class PendingCallAction implements PermissionRequest
    {
        /**
         * Weak, so a pending request does not keep a finished CallActivity alive;
         * onPermissionGranted then does nothing.
         */
        private final WeakReference<CallActivity> activityRef;
        private final boolean answering;
        private final boolean sync;

        /**
         * The constructor receives answering and sync and hands them back to startAudio in the
         * same order.
         */
        private PendingCallAction(CallActivity activity, boolean answering, boolean sync)
        {
            this.activityRef = new WeakReference<>(activity);
            this.answering = answering;
            this.sync = sync;
        }

        @Override
        public void onPermissionGranted()
        {
            CallActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }
            activity.startAudio(answering, sync);
        }
    }
}
