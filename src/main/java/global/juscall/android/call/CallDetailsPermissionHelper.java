/*
 * Makes CallDetailsActivity.startCall wait for the record-audio permission. If the permission is
 * already held, the call starts at once. Otherwise the request is stored in a static field and the
 * system dialog is shown with request code 3. When the result for that code arrives, a full grant
 * runs the stored action, and the field is cleared either way. The stored action holds the
 * activity weakly, so it does nothing if the activity is gone.
 */
package global.juscall.android.call;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.cyvabex.database.CallLog;

import java.lang.ref.WeakReference;

import permissions.util.PermissionCheck;
import permissions.util.PermissionRequest;

final class CallDetailsPermissionHelper
{
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    private static PermissionRequest pendingRequest;

    static void startCallWithPermission(CallDetailsActivity activity, CallLog callLog)
    {
        if (PermissionCheck.hasPermissions(activity, PERMISSIONS))
        {
            activity.startCall(callLog);
        }
        else
        {
            // Only one request is kept; a newer request replaces an older one.
            pendingRequest = new PendingCallDetailsAction(activity, callLog);
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 3);
        }
    }

    static void onRequestPermissionsResult(CallDetailsActivity activity, int requestCode, int[] grantResults)
    {
        if (requestCode == 3)
        {
            if (PermissionCheck.allGranted(grantResults))
            {
                if (pendingRequest != null)
                {
                    pendingRequest.onPermissionGranted();
                }
            }
            pendingRequest = null;
        }
    }

    private static final class PendingCallDetailsAction implements PermissionRequest
    {
        private final WeakReference<CallDetailsActivity> activityRef;
        /**
         * The log is held strongly and is null when the call came from contact mode.
         */
        private final CallLog callLog;

        private PendingCallDetailsAction(CallDetailsActivity activity, CallLog callLog)
        {
            this.activityRef = new WeakReference<>(activity);
            this.callLog = callLog;
        }

        @Override
        public void onPermissionGranted()
        {
            CallDetailsActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }
            activity.startCall(callLog);
        }
    }
}
