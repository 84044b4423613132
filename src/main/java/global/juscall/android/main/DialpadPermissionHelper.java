package global.juscall.android.main;

import android.Manifest;

import java.lang.ref.WeakReference;

final class DialpadPermissionHelper {

  private static final String[] RECORD_AUDIO_PERMISSIONS = new String[] { Manifest.permission.RECORD_AUDIO };

  /**
   * Shared by every dialpad fragment. A second request before the result arrives replaces the
   * earlier number.
   */
  private static c.a.a_2 pendingAction;

  static void dialWithRecordAudio(DialpadFragment fragment, String number) {
    if (c.a.b_2.a(fragment.getActivity(), RECORD_AUDIO_PERMISSIONS)) {
      fragment.dialNumber(number);
      return;
    }

    pendingAction = new PendingDialpadAction(fragment, number);
    // Request code 6 must match the check in onRequestPermissionsResult.
    fragment.requestPermissions(RECORD_AUDIO_PERMISSIONS, 6);
  }

  static void onRequestPermissionsResult(DialpadFragment fragment, int requestCode, int[] grantResults) {
    if (requestCode != 6) {
      return;
    }
    if (c.a.b_2.a(grantResults) && pendingAction != null) {
      pendingAction.a();
    }
    // Cleared for any result, granted or denied, so a stored dial runs at most once.
    pendingAction = null;
  }

  private static final class PendingDialpadAction implements c.a.a_2 {
    /**
     * Weak so the pending dial cannot keep a destroyed fragment alive.
     */
    private final WeakReference<DialpadFragment> fragmentRef;
    private final String number;

    private PendingDialpadAction(DialpadFragment fragment, String number) {
      this.fragmentRef = new WeakReference<>(fragment);
      this.number = number;
    }

    @Override
    public void a() {
      DialpadFragment fragment = fragmentRef.get();
      if (fragment == null) {
        return;
      }
      fragment.dialNumber(number);
    }
  }
}
