/*
 * Base for fragments that inflate the layout a subclass names and keep one Realm instance tied to
 * the view's life. onViewCreated binds views with ButterKnife and then opens the Realm, and
 * onDestroyView closes it. Subclasses that override these must call super so the Realm is open for
 * as long as the view exists.
 */
package global.juscall.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import io.realm.Realm;

import com.cyvabex.database.RealmProvider;

/**
 * Fragment that controls Realm lifecycle automatically.
 */
@SuppressWarnings("unused")
public abstract class BaseRealmFragment extends Fragment {

    protected Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        ButterKnife.bind(this, view);

        openRealm();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        closeRealm();
    }

    private void openRealm() {
        realm = RealmProvider.getRealm();
    }

    private void closeRealm() {
        realm.close();
    }


    protected abstract int getLayoutId();

    /**
     * Finishes the host activity, and does nothing while the fragment is detached and getActivity
     * returns null.
     */
    public void finishActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.finish();
    }
}
