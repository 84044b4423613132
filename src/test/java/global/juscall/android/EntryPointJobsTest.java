/*
 * Takes one app process through the remote config and the juscall: deep links in a fixed order,
 * each step using the state the one before left. PublishedConfig sets what the next fetch returns.
 * First the router from the start-up fetch is checked; then a version above the installed one is
 * published to force an update. That is cleared and the signed-up number blacklisted before a call
 * link. Finally the forced logout is checked and a link is opened while logged out.
 */
package global.juscall.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.EnvironmentConfig;
import com.google.firebase.remoteconfig.PublishedConfig;

import global.freecall.android.LaunchActivity;
import global.juscall.android.call.CallActivity;
import global.juscall.android.host.AppHost;
import global.juscall.android.main.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The remote config, fetched at start, and what it asks of a signed-up person's app (a forced
 * update, then a forced logout of the blacklisted number with the launch screen's maintenance
 * dialog), and the juscall: links.
 * The app starts once per process, so one test takes the person through them in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointJobsTest {

    private final AppHost host = new AppHost();
    /**
     * The host's application, used for string resources and for Robolectric's queue of started
     * intents.
     */
    private final Application app = host.application();
    /**
     * The host's record of created activities, cleared before each link so that index 0 is the
     * first screen the link creates.
     */
    private final List<Activity> created = host.created();

    @Test
    public void remoteConfigAndDeepLinksOfASignedUpPerson() {
        remoteConfigIsFetchedAtStart();
        remoteConfigForcesAnUpdate();
        deepLinkOpensTheCallScreenWhenLoggedIn();
        remoteConfigForcesTheBlacklistedNumberOutAndTheLaunchScreenShowsMaintenance();
        deepLinkOpensHomeWhenLoggedOut();
    }

    private void remoteConfigIsFetchedAtStart() {
        // Lets the start-up fetch and what follows it finish before the stored router is read for
        // the current environment type.
        host.settle();
        // The fetched config names the server the SDK goes to.
        assertEquals(app.getString(R.string.production_router_format, "router1.example"),
                EnvironmentConfig.getStoredString(app, EnvironmentConfig.getEnvironmentType(app), "environment_router"));
    }

    private void remoteConfigForcesAnUpdate() {
        // One above the installed version code, so the next start must demand an update.
        PublishedConfig.publish("force_update_to_version", String.valueOf(AppUtils.getVersionCode(app) + 1));
        Activity update = host.startSignedUp("2025550123", "secret1");
        assertTrue(update instanceof ForceUpdateActivity);

        // Back does not close the update screen. It moves the task behind and leaves the activity
        // unfinished, so the person cannot get past it.
        assertSame(update, host.back());
        assertTrue(shadowOf(update).isTaskMovedToBack());
        assertFalse(update.isFinishing());

        // The store intent names the Play Store package and the market URL. getNextStartedActivity
        // pops it, so later checks see only newer starts.
        update.findViewById(R.id.btn_check_for_update).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(app.getString(R.string.juscall_market_url)), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        host.settle();
    }

    private void deepLinkOpensTheCallScreenWhenLoggedIn() {
        // The owners withdraw the update and blacklist this number; the call screen fetches.
        PublishedConfig.clear();
        // Blacklist entries are joined by semicolons, with the signed-up user's stored phone after
        // another number.
        PublishedConfig.publish("blacklist", "+12025550000;" + MtcUeDb.Mtc_UeDbGetPhone());
        created.clear();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("juscall://call")));
        // The link handler is created first and is destroyed by the time start returns, and the
        // call screen is the next activity created.
        assertTrue(created.get(0) instanceof HandleUriActivity);
        assertTrue(created.get(0).isDestroyed());
        assertTrue(created.get(1) instanceof CallActivity);
    }

    private void remoteConfigForcesTheBlacklistedNumberOutAndTheLaunchScreenShowsMaintenance() {
        // After the call screen's fetch found the number blacklisted, no user remains logged in
        // and the launch screen is on top.
        assertNull(MtcDelegate.getLoginedUser());
        Activity launch = host.top();
        assertTrue(launch instanceof LaunchActivity);
        AlertDialog maintenance = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(maintenance.isShowing());
        assertEquals(app.getString(R.string.Server_is_being_maintained_description),
                ((TextView) maintenance.findViewById(android.R.id.message)).getText().toString());
        // Confirming the maintenance dialog also closes the launch screen beneath it.
        maintenance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(launch.isDestroyed());
    }

    private void deepLinkOpensHomeWhenLoggedOut() {
        // Each call pops one recorded intent, and the loop ends once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the link starts counts
        }
        created.clear();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("juscall://openapp")));
        assertTrue(created.get(0) instanceof HandleUriActivity);
        assertTrue(created.get(0).isDestroyed());
        boolean homeOpened = false;
        // Pops every intent started since the link and sets the flag if any names MainActivity.
        // Intents with no component are passed over.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            homeOpened |= started.getComponent() != null
                    && MainActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(homeOpened);
    }
}
