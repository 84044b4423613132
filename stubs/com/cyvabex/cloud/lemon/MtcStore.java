/*
 * Stands in for the cloud calling SDK (native in the original): its local databases and the way
 * its answers reach the app. Each profile (one per user opened by Mtc_CliOpen) keeps its values in
 * a JSON file under the directory given to Mtc_CliInit, written by Mtc_ProfSaveProvision; the
 * provisioning values shared by all profiles and the device id go to provision.json beside them.
 * Answers are delivered as the native code delivers them: the static method named in
 * Mtc_CliSetJavaNotify is called on the main thread.
 */
package com.cyvabex.cloud.lemon;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.UUID;

final class MtcStore {

    /** Profile keys with this prefix belong to the account (MtcUeDb); the rest are settings. */
    private static final String ACCOUNT_PREFIX = "UeDb.";

    private static File dir;
    private static JSONObject provision = new JSONObject();
    private static String user;
    private static JSONObject profile = new JSONObject();
    private static String notifyClass;
    private static String notifyMethod;
    static String lastError = "";
    static String logDir;

    static synchronized int init(String path) {
        File d = new File(path);
        if (!d.isDirectory() && !d.mkdirs()) {
            return fail("Mtc.InvParm");
        }
        dir = d;
        provision = read(new File(d, "provision.json"));
        user = null;
        profile = new JSONObject();
        MtcServer.load(new File(d, "server.json"));
        return Mtc.ZOK;
    }

    /**
     * Opens a saved profile, or starts a new one with the current settings and no account values.
     * Another user's session on the server ends.
     */
    static synchronized int open(String name) {
        if (dir == null) {
            return fail("Mtc.NoEnv");
        }
        if (name == null || name.isEmpty()) {
            return fail("Mtc.InvParm");
        }
        if (name.equals(user)) {
            return Mtc.ZOK;
        }
        if (exists(name)) {
            profile = read(file(name));
        } else {
            JSONObject fresh = new JSONObject();
            for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.startsWith(ACCOUNT_PREFIX)) {
                    put(fresh, key, profile.opt(key));
                }
            }
            profile = fresh;
        }
        user = name;
        MtcServer.logout();
        return Mtc.ZOK;
    }

    static synchronized String user() {
        return user;
    }

    static synchronized boolean exists(String name) {
        return dir != null && name != null && file(name).isFile();
    }

    static synchronized int save() {
        if (dir == null) {
            return fail("Mtc.NoEnv");
        }
        write(new File(dir, "provision.json"), provision);
        if (user != null) {
            write(file(user), profile);
        }
        return Mtc.ZOK;
    }

    /** Drops the profile's settings; its account values stay. */
    static synchronized int resetProvision() {
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            if (!keys.next().startsWith(ACCOUNT_PREFIX)) {
                keys.remove();
            }
        }
        return Mtc.ZOK;
    }

    static synchronized String get(String key) {
        return profile.optString(key, "");
    }

    static synchronized boolean getBool(String key) {
        return profile.optBoolean(key);
    }

    static synchronized int getInt(String key) {
        return profile.optInt(key);
    }

    static synchronized int set(String key, Object value) {
        put(profile, key, value);
        return Mtc.ZOK;
    }

    static synchronized Object getProv(String key) {
        return provision.opt(key);
    }

    static synchronized int setProv(String key, Object value) {
        put(provision, key, value);
        return Mtc.ZOK;
    }

    /** A random id made on first use and kept in provision.json for the life of the install. */
    static synchronized String deviceId() {
        String id = provision.optString("DevId");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            put(provision, "DevId", id);
            if (dir != null) {
                write(new File(dir, "provision.json"), provision);
            }
        }
        return id;
    }

    static synchronized void setNotify(String className, String method) {
        notifyClass = className;
        notifyMethod = method;
    }

    static int fail(String error) {
        lastError = error;
        return Mtc.ZFAILED;
    }

    /** Posts a notification to the main thread; the request that caused it has returned by then. */
    static void notify(final String name, final int cookie, final JSONObject info) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(name, cookie, info);
            }
        }, 0);
    }

    static void post(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    static void deliver(String name, int cookie, JSONObject info) {
        String className;
        String method;
        synchronized (MtcStore.class) {
            className = notifyClass;
            method = notifyMethod;
        }
        if (className == null) {
            return;
        }
        try {
            Method m = Class.forName(className.replace('/', '.'), true, MtcStore.class.getClassLoader())
                    .getDeclaredMethod(method, String.class, int.class, String.class);
            m.setAccessible(true);
            m.invoke(null, name, cookie, info.toString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Builds a JSON object from name, value pairs. */
    static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    static JSONObject read(File f) {
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    static void write(File f, JSONObject o) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(f.getPath(), e);
        }
    }

    private static File file(String name) {
        try {
            return new File(dir, URLEncoder.encode(name, "UTF-8") + ".prof");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
