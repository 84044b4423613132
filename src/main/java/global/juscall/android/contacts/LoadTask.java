/*
 * A background task that builds a list of beans from a contacts map using the subclass's
 * buildList. It then passes that list on the main thread to the loader's notifyLoaded with
 * changed=true. Cancelling, or losing the loader, stops delivery.
 */
package global.juscall.android.contacts;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

abstract class LoadTask extends AsyncTask<Void, Void, List<ExpectantBean>> {
    private WeakReference<ExpectantLoader> loaderRef;
    protected Map<String, ExpectantBean> contacts;

    LoadTask(ExpectantLoader loader, Map<String, ExpectantBean> contacts) {
        this.loaderRef = new WeakReference<>(loader);
        this.contacts = contacts;
    }

    /**
     * cancel(true) keeps onPostExecute from running, and clearing the reference makes onListReady
     * return even if it is reached.
     */
    void cancelTask() {
        cancel(true);
        this.loaderRef = null;
    }

    @Override
    protected List<ExpectantBean> doInBackground(Void... params) {
        return buildList();
    }

    abstract List<ExpectantBean> buildList();

    @Override
    protected void onPostExecute(List<ExpectantBean> list) {
        onListReady(list);
    }

    protected void onListReady(List<ExpectantBean> list) {
        if (loaderRef == null) {
            return;
        }
        ExpectantLoader loader = loaderRef.get();
        if (loader == null) {
            return;
        }
        loader.notifyLoaded(list, true);
    }
}
