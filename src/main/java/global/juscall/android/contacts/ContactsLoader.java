/*
 * A single loader that reads device contacts, keys them by phone URI, sorts them, and hands the
 * list to ExpectantLoader.notifyLoaded. load() registers a contacts observer, cancels any running
 * tasks and starts LoadContactsTask. That task's result starts a SortedLoadTask, whose result
 * reaches notifyLoaded. A contacts change posts a delayed message 1234, which marks the loader
 * pending and calls load() again. All of this is driven through the main-looper handler created by
 * the parent.
 */
package global.juscall.android.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.ContactsContract;

import com.cyvabex.app.JApplication;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.contact.ContactHelper;
import com.cyvabex.contact.ContactInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ContactsLoader extends ExpectantLoader {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built loader.
     */
    private static volatile ContactsLoader instance;

    private LoadContactsTask loadTask;
    private LoadTask sortTask;
    private Mode mode;

    /**
     * The parent constructor runs before this initializer, so handler is already set, and onChange
     * is delivered on the main looper.
     */
    private ContentObserver contactsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            onContactsChanged();
        }
    };

    private enum Mode {MODE_ALL}

    private ContactsLoader(Mode mode) {
        this.mode = mode;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, so exactly
     * one MODE_ALL loader is built.
     */
    public static ContactsLoader getInstance() {
        if (instance == null) {
            synchronized (ContactsLoader.class) {
                if (instance == null) {
                    instance = new ContactsLoader(Mode.MODE_ALL);
                }
            }
        }
        return instance;
    }

    @SuppressLint("StaticFieldLeak")
    public void load() {
        log("load");

        // Stays false until the parent's notifyLoaded or notifyLoadedWithoutChange sets it back on
        // the main thread.
        setLoaded(false);

        // registerObserver unregisters first, so repeated load() calls leave a single
        // registration.
        registerObserver();

        // cancelTask also drops the task's loader reference, so a late result from an older load
        // is discarded instead of overwriting the new one.
        if (loadTask != null) {
            loadTask.cancelTask();
        }

        if (sortTask != null) {
            sortTask.cancelTask();
        }

        loadTask = new LoadContactsTask(this);
        try {
            // A new cached pool for each call, so this task does not queue behind other AsyncTasks
            // on the default serial executor.
            loadTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
        } catch (RejectedExecutionException e) {
            // If the task cannot start, listeners are still told onLoaded(true), and items are
            // left as they were.
            notifyLoadedWithoutChange();
        }
    }

    @Override
    protected void onMessage(Message msg) {
        log("handle message " + msg.what);
        // 1234 is the only message posted, by onContactsChanged.
        if (msg.what == 1234) {
            setPending(true);
            load();
        }
    }

    private void registerObserver() {
        ContentResolver resolver = JApplication.instance.getContentResolver();
        resolver.unregisterContentObserver(contactsObserver);
        resolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    private void onContactsChanged() {
        log("request load on change");
        // Removing the queued message before reposting merges bursts: three changes 50 ms apart
        // cause one reload, 120 ms after the last change.
        handler.removeMessages(1234);
        handler.sendMessageDelayed(
                handler.obtainMessage(1234), 120);
    }

    @SuppressLint("StaticFieldLeak")
    private void startSortTask(Map<String, ExpectantBean> map) {
        if (mode == Mode.MODE_ALL) {
            // Kept in the field so the next load() can cancel it.
            sortTask = new SortedLoadTask(this, map);
        }
        sortTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }

    @Override
    protected void log(String msg) {
        super.log("ContactsLoader: " + mode + ": " + msg);
    }

    private static class LoadContactsTask extends AsyncTask<Void, Void, Map<String, ExpectantBean>> {
        private WeakReference<ContactsLoader> loaderRef;

        LoadContactsTask(ContactsLoader loader) {
            this.loaderRef = new WeakReference<>(loader);
        }

        void cancelTask() {
            cancel(true);
            this.loaderRef = null;
        }

        private ContactsLoader getLoader() {
            return this.loaderRef != null ? this.loaderRef.get() : null;
        }

        @Override
        protected Map<String, ExpectantBean> doInBackground(Void... params) {
            // Runs on the executor thread.
            List<ContactInfo> contacts = ContactHelper.listContacts(JApplication.instance);

            Map<String, ExpectantBean> map = new HashMap<>();

            for (ContactInfo contact : contacts) {
                // Beans are keyed by the URI built from the number, so the first contact with a
                // given number wins. Two contacts sharing a number yield one bean, named after the
                // first.
                String uri = MtcUser.Mtc_UserFormUriX("phone", contact.getNumber());
                if (!map.containsKey(uri)) {
                    ExpectantBean user = new ExpectantBean();
                    // uid is not set here, so getUid() is null for every bean and SortedLoadTask's
                    // uid rule never separates them.
                    user.setAccountType(1);
                    user.setAccountId(contact.getNumber());
                    user.setName(contact.getName());
                    user.setUri(uri);
                    user.setContactId(contact.getId());
                    map.put(uri, user);
                }
            }

            return map;
        }

        @Override
        protected void onPostExecute(Map<String, ExpectantBean> users) {
            onContactsLoaded(users);
        }

        protected void onContactsLoaded(Map<String, ExpectantBean> map) {
            // If the task was cancelled or the loader was collected, getLoader() is null and no
            // sort starts.
            notifyLoader(map);
            ContactsLoader loader = getLoader();
            if (loader != null) {
                loader.log("LoadContactsTask done");
            }
        }

        private void notifyLoader(Map<String, ExpectantBean> map) {
            ContactsLoader loader = getLoader();
            if (loader == null) {
                return;
            }

            loader.startSortTask(map);
        }
    }
}
