package com.cyvabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcUeDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The sign-in path every job rests on: MtcDelegate asks the calling SDK whether the number has an
 * account, signs it up with an auth code the server hands out, and logs in; a wrong password ends
 * in the failure state that is not retried.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MtcDelegateSignInTest {

    private int lastState;
    private int lastCode;

    @Test
    public void queryAccountSignUpAndLoginReachLoggedInAndAWrongPasswordFails() {
        Application app = RuntimeEnvironment.getApplication();
        // A device reports internal storage, where the SDK's data goes here, as "unknown";
        // Robolectric reports nothing for it unless told.
        ShadowEnvironment.setExternalStorageState(app.getFilesDir(), Environment.MEDIA_UNKNOWN);
        // One SDK per process: an earlier test in this JVM may have started it already.
        MtcDelegate.init(app, "signin");
        assertTrue(MtcDelegate.getState() > 0);
        MtcDelegate.addListener(new MtcDelegate.StateListener() {
            @Override
            public void onStateChanged(int state, int stateCode) {
                lastState = state;
                lastCode = stateCode;
            }

            @Override
            public void onNetworkChanged(int network, int previousNetwork) {
            }
        });

        // The client for the number, as the login and sign-up screens open it.
        String phone = "+8613800138000";
        MtcCli.Mtc_CliOpen(phone);
        MtcUeDb.Mtc_UeDbSetPhone(phone);
        MtcUeDb.Mtc_UeDbSetIdType(1);
        MtcUeDb.Mtc_UeDbSetPassword("secret1");
        MtcProf.Mtc_ProfSaveProvision();

        MtcDelegate.queryAccount(1, phone);
        idle();
        assertEquals(3, lastState);
        assertEquals("not signed up", 1, lastCode);

        MtcDelegate.requestClientAuthCode(2, 1, phone);
        idle();
        assertEquals(6, lastState);
        MtcDelegate.createAccount(MtcDelegate.getAuthCode(), 1, phone, "secret1");
        idle();
        assertEquals(12, lastState);

        MtcDelegate.queryAccount(1, phone);
        idle();
        assertEquals(3, lastState);
        assertEquals("account exists", 0, lastCode);

        MtcDelegate.login(1);
        idle();
        assertEquals(16, MtcDelegate.getState());
        assertTrue(MtcDelegate.isLoggedIn());

        MtcUeDb.Mtc_UeDbSetPassword("wrong1");
        MtcDelegate.login(1);
        idle();
        assertEquals(19, MtcDelegate.getState());
        assertEquals(57603, lastCode);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
