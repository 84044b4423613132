package global.juscall.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.MtcDelegate;

import global.juscall.android.R;

import host.verify.VerifyServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The host's part, as Android would do it under Robolectric: activities the app starts are resolved
 * through the manifest and started on top of a back stack, results go back to the activity that
 * asked for them, finished activities are destroyed, and started services run.
 */
public class AppHost {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final Intent request;

        Entry(ActivityController<? extends Activity> controller, Entry caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<Activity> created = new ArrayList<>();

    /** Whether the person presses call in the device's dialer; a test may have them leave it. */
    public boolean pressesCall = true;

    /** The port of the call-verification stand-in, which the app's check_receive_url names. */
    private final int verifyPort =
            Uri.parse(application().getString(R.string.check_receive_url)).getPort();

    /**
     * The process starts as on a device: the clock reads the real time, the device's contacts provider
     * (which Robolectric lacks: the stand-in in stubs/host/contacts) is there, the call-verification
     * server (stubs/host/verify) answers, and every provider that the manifest declares is created.
     */
    public AppHost() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ContentProviderController.of(new host.contacts.ContactsProvider()).create(ContactsContract.AUTHORITY);
        Application app = application();
        try {
            VerifyServer.start(verifyPort);
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(load(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the intent resolves to, then runs until the app is idle. */
    public Activity start(Intent intent) {
        launch(intent, null);
        settle();
        return top();
    }

    /** The launcher activity, as the home screen would start it. */
    public Activity startLauncher() {
        Application app = application();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * A person's first run up to home: the guide, the launch screen, sign-up with a US number and
     * password (verified through the Account Kit stand-in), then MainActivity, logged in.
     */
    public Activity startSignedUp(String nationalNumber, String password) {
        startLauncher().findViewById(R.id.btn_start_now).performClick();
        run(Duration.ofSeconds(1)).findViewById(R.id.btn_signup).performClick();
        settle();
        Activity signup = answerPermissions(true);
        ((EditText) signup.findViewById(R.id.et_phone)).setText(nationalNumber);
        ((EditText) signup.findViewById(R.id.et_password)).setText(password);
        signup.findViewById(R.id.btn_next).performClick();
        return run(Duration.ofSeconds(3));
    }

    /**
     * Ends the person's session so the next test of the same process starts clean: the SDK logs
     * out and every screen closes.
     */
    public void close() {
        MtcDelegate.logout();
        for (int i = 0; i < 20 && top() != null; i++) {
            top().finish();
            run(Duration.ofMillis(200));
        }
    }

    /** Every activity the host has created, oldest first; a test may clear it. */
    public List<Activity> created() {
        return created;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Lets the main looper run for the given time, handling what the app starts and finishes. */
    public Activity run(Duration duration) {
        long steps = Math.max(1, duration.toMillis() / 100);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
        return top();
    }

    /** Presses back on the top activity. */
    public Activity back() {
        Activity top = top();
        if (top != null) {
            top.onBackPressed();
        }
        settle();
        return top();
    }

    /** The person leaves the app (home button) and comes back to it after the given time. */
    public Activity leave(Duration away) {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1).controller;
        top.pause().stop();
        run(away);
        top.restart().resume();
        settle();
        return top();
    }

    /** The top activity's task goes to the background (home, or its moveTaskToBack): it pauses and stops. */
    public void background() {
        stack.get(stack.size() - 1).controller.pause().stop();
    }

    /** The person's answer to the top activity's last permission request, as the system dialog gives it. */
    public Activity answerPermissions(boolean grant) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(application()).grantPermissions(request.requestedPermissions);
        }
        // The system's answer ends the pending request, so the activity may ask again.
        org.robolectric.util.ReflectionHelpers.setField(top, "mHasCurrentPermissionsRequest", false);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        return top();
    }

    /** Handles started and finished activities and started services until nothing changes. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            IntentForResult started;
            while ((started = shadowOf(application()).getNextStartedActivityForResult()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    continue; // the system's permission dialog: see answerPermissions
                }
                if (Intent.ACTION_DIAL.equals(started.intent.getAction())) {
                    if (pressesCall) {
                        dial(started.intent.getData().getSchemeSpecificPart());
                    }
                    continue;
                }
                Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (started.requestCode >= 0 && caller != null
                        && (started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                    // An activity started for a result in a new task answers RESULT_CANCELED at once.
                    shadowOf(caller.controller.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                    caller = null;
                }
                launch(started.intent, started.requestCode >= 0 ? caller : null);
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(application()).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                Activity activity = entry.controller.get();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (!activity.isDestroyed()) {
                        entry.controller.pause().stop().destroy();
                    }
                    if (entry.caller != null && stack.contains(entry.caller)) {
                        shadowOf(entry.caller.controller.get()).receiveResult(entry.request,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).controller.restart().resume();
                    }
                    changed = true;
                }
            }
            reportTask();
        }
    }

    /**
     * The device's dialer, and the person who then presses call: the call comes from the phone that
     * the app verifies, and the phone network hands it to the verification server's line.
     */
    private void dial(String number) {
        try {
            HttpURLConnection call = (HttpURLConnection) new URL("http://localhost:" + verifyPort
                    + "/call/incoming?from=" + URLEncoder.encode(MtcUeDb.Mtc_UeDbGetPhone(), "UTF-8")
                    + "&to=" + URLEncoder.encode(number, "UTF-8")).openConnection();
            call.getResponseCode();
            call.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the system reports of the app's one task: how many activities it holds. */
    private void reportTask() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = stack.size();
        shadowOf((ActivityManager) application().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private void launch(Intent intent, Entry caller) {
        ComponentName component = resolve(intent);
        if (component == null) {
            System.err.println("AppHost: no activity for " + intent);
            return;
        }
        Class<? extends Activity> type = load(component.getClassName()).asSubclass(Activity.class);
        Intent launched = new Intent(intent).setComponent(component);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (entry.controller.get().getClass() == type) {
                    for (int j = stack.size() - 1; j > i; j--) {
                        stack.get(j).controller.get().finish();
                    }
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        entry.controller.newIntent(launched);
                        return;
                    }
                    entry.controller.get().finish();
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            Activity below = top();
            if (!below.isFinishing()) {
                stack.get(stack.size() - 1).controller.pause();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launched);
        Entry entry = new Entry(controller, caller, intent);
        stack.add(entry);
        reportTask();
        created.add(controller.get());
        controller.create();
        if (controller.get().isFinishing()) {
            // Finished in onCreate: Android destroys it without starting it.
            controller.destroy();
            return;
        }
        controller.start().postCreate(null).resume().visible();
        if (stack.size() > 1) {
            Activity below = stack.get(stack.size() - 2).controller.get();
            if (!below.isFinishing() && !below.isDestroyed()) {
                stack.get(stack.size() - 2).controller.stop();
            }
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = application().getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        for (ServiceController<? extends Service> running : services) {
            if (running.get().getClass().getName().equals(component.getClassName())) {
                running.startCommand(0, 1);
                return;
            }
        }
        ServiceController<? extends Service> controller =
                Robolectric.buildService(load(component.getClassName()).asSubclass(Service.class), intent);
        services.add(controller);
        controller.create().startCommand(0, 1);
    }

    /** A running service of the given class, or null. */
    public <T extends Service> T service(Class<T> type) {
        for (ServiceController<? extends Service> running : services) {
            if (type.isInstance(running.get())) {
                return type.cast(running.get());
            }
        }
        return null;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = application().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
