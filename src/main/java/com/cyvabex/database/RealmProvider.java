/*
 * Opens the Realm database for the current user id, stored in a file named after that id with the
 * ".realm" suffix. Built configurations are cached per file name, so switching ids switches files,
 * and returning to an id reuses its configuration.
 */
package com.cyvabex.database;

import com.cyvabex.app.JApplication;
import com.cyvabex.cloud.lemon.MtcUeDb;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;

public class RealmProvider {

    private static volatile RealmConfiguration realmInstance;
    private static HashMap<String, RealmConfiguration> realmCache = new HashMap<>();

    public static synchronized Realm getRealm() {
        String realmFileName = MtcUeDb.Mtc_UeDbGetId() + ".realm";
        realmInstance = realmCache.get(realmFileName);
        if (realmInstance == null) {
            synchronized (RealmProvider.class) {
                if (realmInstance == null) {
                    // The schema version is the app's version code, and the app state object does
                    // the migration, so a version bump runs that migration when an older file is
                    // opened.
                    realmInstance = new RealmConfiguration.Builder().name(realmFileName).schemaVersion(JApplication.instance.getAppState().getAppVersionCode()).migration(JApplication.instance.getAppState()).build();
                    realmCache.put(realmFileName, realmInstance);
                }
            }
        }
        // Each call returns a new Realm reference, which the caller must close when finished with
        // it.
        return Realm.getInstance(realmInstance);
    }

}
