package global.juscall.android.host;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: a device reports MEDIA_UNKNOWN for a path on no storage volume (such as the
 * app's own files directory), where Robolectric answers null. Registered in robolectric.properties.
 */
@Implements(Environment.class)
public class StorageStateShadow extends ShadowEnvironment {

    @Implementation
    protected static String getStorageState(File path) {
        String state = ShadowEnvironment.getStorageState(path);
        return state != null ? state : Environment.MEDIA_UNKNOWN;
    }

    @Implementation
    protected static String getExternalStorageState(File path) {
        String state = ShadowEnvironment.getExternalStorageState(path);
        return state != null ? state : Environment.MEDIA_UNKNOWN;
    }
}
