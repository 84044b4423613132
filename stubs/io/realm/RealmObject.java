/*
 * Stand-in for Realm's Android library (io.realm): the base class of the models. Here an object
 * is managed when a store holds it, and valid while it is still there.
 */
package io.realm;

public abstract class RealmObject {

    /** The store that holds this object; null for an object Realm never stored. */
    transient Realm.Store store;

    public boolean isValid() {
        if (store == null) {
            return true;
        }
        synchronized (store) {
            return store.table(getClass()).contains(this);
        }
    }

    public final void deleteFromRealm() {
        synchronized (store) {
            store.table(getClass()).remove(this);
        }
    }
}
