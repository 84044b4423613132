/* Stand-in for a runtime-permission helper library (permissions.util.PermissionRequest) that no registry serves: an action waiting for a permission. */
package permissions.util;

public interface PermissionRequest {
    void onPermissionGranted();
}
