/*
 * Binds InvitationFragment's three views by id and routes clicks on the retry button to
 * onTryAgain; unbind clears them again. The constructor fails if a required view is missing or has
 * the wrong type.
 */
package global.juscall.android.main;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.cyvabex.res.R;

public class InvitationFragment_ViewBinding implements Unbinder {
    private InvitationFragment target;

    private View targetView;

    public InvitationFragment_ViewBinding(final InvitationFragment target, View source) {
        this.target = target;

        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", BridgeWebView.class);
        target.mEmptyView = Utils.findRequiredView(source, R.id.view_empty, "field 'mEmptyView'");
        View view;
        view = Utils.findRequiredView(source, R.id.btn_try_again, "field 'mBtnTryAgain' and method 'onTryAgain'");
        target.mBtnTryAgain = Utils.castView(view, R.id.btn_try_again, "field 'mBtnTryAgain'", Button.class);
        targetView = view;
        // The debouncing listener drops clicks that follow too closely on one another, so rapid
        // repeated taps do not each trigger a reload.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View clickedView) {
                        target.onTryAgain();
                    }
                });
    }

    @Override
    public void unbind() {
        InvitationFragment target = this.target;
        // A second unbind throws, since target is cleared on the first.
        if (null == target) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mWebView = null;
        target.mEmptyView = null;
        target.mBtnTryAgain = null;

        // Removing the listener stops the button from holding a reference back to the fragment
        // through the anonymous class.
        targetView.setOnClickListener(null);
        targetView = null;
    }
}
