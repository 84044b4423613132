/*
 * A Realm migration that also reports the app version code it serves.
 */
package com.cyvabex.app;

import io.realm.RealmMigration;

public interface AppState extends RealmMigration {
    int getAppVersionCode();
}
