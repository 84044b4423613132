package global.juscall.android;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.cyvabex.res.R;

/**
 * Sets the activity's mWebView to the view with id webView inside the given root, and fails if
 * that view is missing or has another type. unbind clears the field and the target once; any later
 * call returns straight away.
 */
public class LotteryResultActivity_ViewBinding implements Unbinder {
    private LotteryResultActivity target;

    public LotteryResultActivity_ViewBinding(LotteryResultActivity target, View source) {
        this.target = target;

        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", BridgeWebView.class);
    }

    @Override
    public void unbind() {
        LotteryResultActivity target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;
        target.mWebView = null;
    }
}
