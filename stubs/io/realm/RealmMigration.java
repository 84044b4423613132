/*
 * Stand-in for Realm's Android library (io.realm): the app's schema steps. Here it is run when a
 * store is opened with a higher schema version than it has.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
