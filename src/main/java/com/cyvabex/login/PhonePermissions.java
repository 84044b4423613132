/*
 * Gates the login and signup screens behind the phone-state permission. Each request method
 * launches its screen at once when the permission is held, and otherwise asks for it with request
 * code 0 for login or 1 for signup. handlePermissionResult must be given that answer's code and
 * results, and launches the matching screen only when every requested permission was granted; a
 * denial or an unknown code does nothing.
 */
package com.cyvabex.login;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.util.PermissionCheck;

final class PhonePermissions {
	private static final String[] phoneStatePermissionsForLogin = new String[] {
			Manifest.permission.READ_PHONE_STATE
	};
	private static final String[] phoneStatePermissionsForSignup = new String[] {Manifest.permission.READ_PHONE_STATE };

	static void requestPhoneStateForLogin(BaseLaunchActivity activity) {
		if (PermissionCheck.hasPermissions(activity, phoneStatePermissionsForLogin)) {
			activity.launchLoginActivity();
		} else {
			ActivityCompat.requestPermissions(activity, phoneStatePermissionsForLogin, 0);
		}
	}

	static void requestPhoneStateForSignup(BaseLaunchActivity activity) {
		if (PermissionCheck.hasPermissions(activity, phoneStatePermissionsForSignup)) {
			activity.launchSignupActivity();
		} else {
			ActivityCompat.requestPermissions(activity, phoneStatePermissionsForSignup, 1);
		}
	}

	static void handlePermissionResult(BaseLaunchActivity activity, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case 0:
				if (PermissionCheck.allGranted(grantResults)) {
					activity.launchLoginActivity();
				}
				break;
			case 1:
				if (PermissionCheck.allGranted(grantResults)) {
					activity.launchSignupActivity();
				}
				break;
			default:
				break;
		}
	}
}
