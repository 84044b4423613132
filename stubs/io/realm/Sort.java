/*
 * Stand-in for Realm's Android library (io.realm): the order RealmQuery.sort puts results in.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
