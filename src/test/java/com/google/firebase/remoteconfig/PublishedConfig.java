package com.google.firebase.remoteconfig;

/**
 * The project's remote config as its owners publish it: what the next fetch of the stand-in
 * brings. For tests only.
 */
public class PublishedConfig {

    public static void publish(String key, String value) {
        FirebaseRemoteConfig.getInstance().published.put(key, value);
    }

    public static void clear() {
        FirebaseRemoteConfig.getInstance().published.clear();
    }
}
