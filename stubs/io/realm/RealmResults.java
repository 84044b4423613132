/*
 * Stand-in for Realm's Android library (io.realm): the objects a query found. Here the list is
 * refreshed, and its listeners told, on the thread that added them after each commit.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    final Realm realm;
    private final RealmQuery<E> query;
    private List<E> items;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private Handler handler;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        // The list is read once here, and only results with a listener are refreshed after
        // commits, unlike Realm's live results.
        this.items = query.run();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        return items.get(0);
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    /**
     * No write transaction is needed here, unlike Realm.
     */
    public void deleteFromRealm(int index) {
        items.remove(index).deleteFromRealm();
    }

    public boolean deleteAllFromRealm() {
        for (E object : items) {
            object.deleteFromRealm();
        }
        boolean deleted = !items.isEmpty();
        items = new ArrayList<>();
        return deleted;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // Without a looper, changes run on the committing thread here, while Realm throws.
        if (handler == null && Looper.myLooper() != null) {
            handler = new Handler(Looper.myLooper());
        }
        listeners.add(listener);
        synchronized (realm.store) {
            realm.store.listening.add(this);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            synchronized (realm.store) {
                realm.store.listening.remove(this);
            }
        }
    }

    /** Called after a commit, on the committing thread. */
    void notifyChanged() {
        Runnable change = () -> {
            if (realm.isClosed()) {
                return;
            }
            items = query.run();
            for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
                listener.onChange(this);
            }
        };
        if (handler != null) {
            handler.post(change);
        } else {
            change.run();
        }
    }
}
