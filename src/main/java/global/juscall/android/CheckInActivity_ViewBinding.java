/*
 * Butter Knife binding for CheckInActivity: the constructor finds R.id.webView in source as a
 * BridgeWebView and stores it in mWebView, and unbind clears both that field and the target
 * reference.
 */
package global.juscall.android;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;

public class CheckInActivity_ViewBinding implements Unbinder {
    private CheckInActivity target;

    public CheckInActivity_ViewBinding(CheckInActivity target, View source) {
        this.target = target;

        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", BridgeWebView.class);
    }

    @Override
    public void unbind() {
        // A repeated unbind finds target already null and does nothing.
        if (target != null) {
            target.mWebView = null;
            target = null;
        }
    }
}
