package com.cyvabex.app;

import io.realm.u;

/**
 * Model exposing the stored app version code.
 */
public interface AppState extends u {
    int getAppVersionCode();
}
