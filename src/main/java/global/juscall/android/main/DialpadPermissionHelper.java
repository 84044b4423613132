/*
 * Dials a number from the dialpad only once record-audio permission is held. If the permission is
 * already granted it dials at once; otherwise it requests code 6, and that result must be passed
 * to onRequestPermissionsResult. The number waits in one static pending action that holds the
 * fragment weakly, and the slot is emptied after each code-6 result, granted or not.
 */
package global.juscall.android.main;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.util.PermissionCheck;
import permissions.util.PermissionRequest;

final class DialpadPermissionHelper {

  private static final String[] RECORD_AUDIO_PERMISSIONS = new String[] { Manifest.permission.RECORD_AUDIO };

  /**
   * Shared by all dialpad fragments; a second dial before the first result replaces the stored
   * number.
   */
  private static PermissionRequest pendingAction;

  static void dialWithRecordAudio(DialpadFragment fragment, String number) {
    if (PermissionCheck.hasPermissions(fragment.getActivity(), RECORD_AUDIO_PERMISSIONS)) {
      fragment.dialNumber(number);
      return;
    }

    pendingAction = new PendingDialpadAction(fragment, number);
    fragment.requestPermissions(RECORD_AUDIO_PERMISSIONS, 6);
  }

  static void onRequestPermissionsResult(DialpadFragment fragment, int requestCode, int[] grantResults) {
    // Other request codes return without touching the pending action, so the fragment can pass
    // every result through here.
    if (requestCode != 6) {
      return;
    }
    if (PermissionCheck.allGranted(grantResults) && pendingAction != null) {
      pendingAction.onPermissionGranted();
    }
    pendingAction = null;
  }

  private static final class PendingDialpadAction implements PermissionRequest {
    private final WeakReference<DialpadFragment> fragmentRef;
    private final String number;

    private PendingDialpadAction(DialpadFragment fragment, String number) {
      this.fragmentRef = new WeakReference<>(fragment);
      this.number = number;
    }

    @Override
    public void onPermissionGranted() {
      DialpadFragment fragment = fragmentRef.get();
      // If the fragment has been collected by the time of the grant, the number is dropped without
      // dialling.
      if (fragment == null) {
        return;
      }
      fragment.dialNumber(number);
    }
  }
}
