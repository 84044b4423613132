/*
 * Binds CreditsTaskCenterActivity's web view field to the view with id webView inside the given
 * root, and clears that field on unbind. findRequiredViewAsType fails when the view is missing or
 * is not a BridgeWebView. unbind may run only once: the target is nulled, so a second call throws
 * IllegalStateException.
 */
package global.juscall.android;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.cyvabex.resources.R;

public class CreditsTaskCenterActivity_ViewBinding implements Unbinder {
    private CreditsTaskCenterActivity target;

    public CreditsTaskCenterActivity_ViewBinding(CreditsTaskCenterActivity target, View source) {
        this.target = target;

        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", BridgeWebView.class);
    }

    @Override
    public void unbind() {
        CreditsTaskCenterActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mWebView = null;
    }
}
