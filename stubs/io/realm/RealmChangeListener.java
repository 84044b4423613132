/*
 * Stand-in for Realm's Android library (io.realm): told after a commit that results may have
 * changed. Here it is called on the thread that added it, after the results are refreshed.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
