/*
 * Gates two call-log actions behind runtime permissions: placing a call needs record-audio and
 * showing contacts needs read-contacts. When the permission is already held the action runs at
 * once. Otherwise the fragment requests it with code 4 or 5, and those results must be passed to
 * onRequestPermissionsResult. For code 4 the call waits in one static pending action that holds
 * the fragment weakly, and that slot is emptied after every code-4 result.
 */
package global.juscall.android.main;

import android.Manifest;

import com.cyvabex.database.CallLog;

import java.lang.ref.WeakReference;

import permissions.util.PermissionCheck;
import permissions.util.PermissionRequest;

final class CallLogPermissionHelper {

  private static final String[] RECORD_AUDIO_PERMISSIONS = new String[] { Manifest.permission.RECORD_AUDIO };
  private static final String[] CONTACTS_PERMISSIONS = new String[] { Manifest.permission.READ_CONTACTS };

  /**
   * A single slot shared by every fragment, so a second call request made before the first result
   * arrives replaces the stored call.
   */
  private static PermissionRequest pendingAction;

  /**
   * If the activity holds the permissions, the number is called at once. Otherwise the call is
   * stored and run from the result for request code 4.
   */
  static void requestRecordAudioThenCall(CallLogFragment fragment, CallLog log) {
    if (PermissionCheck.hasPermissions(fragment.getActivity(), RECORD_AUDIO_PERMISSIONS)) {
      fragment.callNumber(log);
      return;
    }

    pendingAction = new PendingCallLogAction(fragment, log);
    fragment.requestPermissions(RECORD_AUDIO_PERMISSIONS, 4);
  }

  static void requestContactsThenShow(CallLogFragment fragment) {
    if (PermissionCheck.hasPermissions(fragment.getActivity(), CONTACTS_PERMISSIONS)) {
      fragment.showContacts();
      return;
    }

    // No pending action is kept. The result handler shows the contacts from the fragment it is given.
    fragment.requestPermissions(CONTACTS_PERMISSIONS, 5);
  }

  static void onRequestPermissionsResult(CallLogFragment fragment, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case 4:
        if (PermissionCheck.allGranted(grantResults) && pendingAction != null) {
          pendingAction.onPermissionGranted();
        }
        // Cleared on denial as well, so a later grant cannot replay an old call.
        pendingAction = null;
        break;
      case 5:
        if (PermissionCheck.allGranted(grantResults)) {
          fragment.showContacts();
        }
        break;
      default:
        break;
    }
  }

  private static final class PendingCallLogAction implements PermissionRequest {
    /**
     * Held weakly so a stored action does not keep a destroyed fragment alive; if the fragment is
     * collected, the grant does nothing.
     */
    private final WeakReference<CallLogFragment> fragmentRef;
    private final CallLog log;

    private PendingCallLogAction(CallLogFragment fragment, CallLog log) {
      this.fragmentRef = new WeakReference<>(fragment);
      this.log = log;
    }

    @Override
    public void onPermissionGranted() {
      CallLogFragment fragment = fragmentRef.get();
      if (fragment == null) {
        return;
      }
      fragment.callNumber(log);
    }
  }
}
