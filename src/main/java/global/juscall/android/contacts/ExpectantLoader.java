/*
 * The base for contact loaders. It keeps listeners, the latest item list and a main-looper handler
 * whose messages reach onMessage through a weak reference. Subclasses deliver results through
 * notifyLoaded. On the main thread it first syncs the list into Realm, deleting records for
 * contacts that disappeared and upserting the rest. It then sets loaded, replaces items and calls
 * each listener with the changed flag.
 */
package global.juscall.android.contacts;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.realm.Realm;

import com.cyvabex.database.RealmProvider;
import com.cyvabex.database.SyncRecord;
import com.cyvabex.sdk.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ExpectantLoader {
    protected List<ExpectantBean> items;
    /**
     * Built in this constructor on the main looper, so subclass field initializers can already use
     * it.
     */
    protected final Handler handler;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Ids written by the last persist, held in memory only; it starts empty, so the first persist
     * deletes nothing.
     */
    private List<Long> contactIds = new ArrayList<>();

    protected boolean loaded;
    protected boolean pending;

    protected ExpectantLoader() {
        handler = new LoaderHandler(Looper.getMainLooper(), this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void notifyLoaded(final List<ExpectantBean> list, final boolean changed) {
        log("notifyLoaded: size=" + (list == null ? 0 : list.size()));
        // Posted to the main looper, so persisting, replacing items and calling listeners all
        // happen on the main thread, in that order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Persisting first means the Realm records already match the list when listeners
                // run.
                persist(list);

                setLoaded(true);
                items = list;
                for (Listener listener : listeners) {
                    listener.onLoaded(changed);
                }
            }
        });
    }

    private void persist(final List<ExpectantBean> list) {
        // A null list writes nothing and keeps contactIds unchanged; notifyLoaded still sets items
        // to null and notifies listeners.
        if (list == null) {
            return;
        }
        Realm realm = RealmProvider.getRealm();
        // Records whose contactId vanished are deleted, then every entry is rewritten and the ids
        // are recorded again. Example: saved ids [1, 2, 3] and a new list [1, 3, 4] delete 2 and
        // write 1, 3 and 4.
        List<Long> newContactIds = new ArrayList<>();
        for (ExpectantBean bean : list) {
            newContactIds.add(bean.getContactId());
        }

        for (long contactId : contactIds) {
            if (!newContactIds.contains(contactId)) {
                ContactRecordStore.delete(realm, contactId);
            }
        }

        List<SyncRecord> syncRecords = new ArrayList<>();
        contactIds.clear();

        for (ExpectantBean bean : list) {
            SyncRecord syncRecord = new SyncRecord();
            syncRecord.setContactId(bean.getContactId());
            syncRecord.setName(bean.getName());
            syncRecord.setPinyin(bean.getPinyin());
            syncRecord.setNumber(bean.getAccountId());
            syncRecords.add(syncRecord);
            contactIds.add(bean.getContactId());
        }

        ContactRecordStore.save(realm, syncRecords);

        realm.close();
    }

    /**
     * Used when loading could not start; items and Realm are untouched, but listeners are still
     * told changed=true.
     */
    protected void notifyLoadedWithoutChange() {
        log("notifyLoadedWithoutChange");
        handler.post(new Runnable() {
            @Override
            public void run() {
                setLoaded(true);
                for (Listener listener : listeners) {
                    listener.onLoaded(true);
                }
            }
        });
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    protected void log(String msg) {
        DebugLog.logInfo("ExpectantLoader", msg);
    }

    protected void onMessage(Message msg) {}

    public interface Listener {
        void onLoaded(boolean changed);
    }

    /**
     * The weak reference means queued messages do not keep the loader alive; messages that arrive
     * after it is collected are dropped.
     */
    private static class LoaderHandler extends Handler {
        WeakReference<ExpectantLoader> loaderRef;

        LoaderHandler(Looper looper, ExpectantLoader loader) {
            super(looper);
            this.loaderRef = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            if (loaderRef != null) {
                ExpectantLoader loader = loaderRef.get();
                if (loader != null) {
                    loader.onMessage(msg);
                }
            }
        }
    }
}
