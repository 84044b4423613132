package com.cyvabex.database;

import com.cyvabex.app.JApplication;
import com.cyvabex.cloud.lemon.MtcUeDb;

import io.realm.p;
import io.realm.s;

import java.util.HashMap;

public class RealmProvider {

    private static volatile s realmInstance;
    private static HashMap<String, s> realmCache = new HashMap<>();

    public static p getRealm() {
        // The file name follows the current UE database id, so each id gets its own configuration,
        // built once and then cached.
        String realmFileName = MtcUeDb.Mtc_UeDbGetId() + ".realm";
        realmInstance = realmCache.get(realmFileName);
        if (realmInstance == null) {
            synchronized (RealmProvider.class) {
                if (realmInstance == null) {
                    realmInstance = new s.a_2().a(realmFileName).a(JApplication.instance.getAppState().getSchemaVersion()).a(JApplication.instance.getAppState()).a();
                    realmCache.put(realmFileName, realmInstance);
                }
            }
        }
        return p.b(realmInstance);
    }

}
