/*
 * On a fresh start the SDK reports state 1 before any screen opens; the launcher then opens the
 * guide, whose start-now button leads within one second to the launch screen with login and signup
 * shown, after which the guide counts as shown.
 */
package global.juscall.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvabex.sdk.MtcDelegate;

import global.freecall.android.LaunchActivity;
import global.juscall.android.GuideActivity;
import global.juscall.android.R;
import global.juscall.android.host.AppHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheGuideThenTheLaunchScreenWithTheSdkReady() {
        AppHost host = new AppHost();
        assertEquals(1, MtcDelegate.getState());

        Activity guide = host.startLauncher();
        assertTrue(guide instanceof GuideActivity);

        guide.findViewById(R.id.btn_start_now).performClick();
        Activity launch = host.run(Duration.ofSeconds(1));
        assertTrue(launch instanceof LaunchActivity);
        assertTrue(launch.findViewById(R.id.btn_login).isShown());
        assertTrue(launch.findViewById(R.id.btn_signup).isShown());
        assertTrue(GuideActivity.isGuideShown(launch));
    }
}
