/*
 * Stand-in for a runtime-permission helper library (permissions.util.PermissionCheck, in the manner
 * of PermissionsDispatcher's PermissionUtils) that no registry serves; a small replacement.
 */
package permissions.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionCheck {
    private PermissionCheck() {
    }

    /** Whether the context holds every one of the permissions. */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Whether a permission request's results grant everything that was asked (and something was). */
    public static boolean allGranted(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
