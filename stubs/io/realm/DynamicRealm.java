/*
 * Stand-in for Realm's Android library (io.realm): the untyped view of a Realm that a migration
 * gets. Here it only gives the store's schema.
 */
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
