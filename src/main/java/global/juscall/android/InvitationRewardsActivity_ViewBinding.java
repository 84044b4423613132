/*
 * Binds InvitationRewardsActivity's web view field from the layout and clears it on unbind.
 */
package global.juscall.android;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.cyvabex.res.R;

public class InvitationRewardsActivity_ViewBinding implements Unbinder {

  private InvitationRewardsActivity target;

  public InvitationRewardsActivity_ViewBinding(InvitationRewardsActivity target, View view) {
    this.target = target;
    // Throws if the layout lacks a BridgeWebView with this id.
    target.mWebView = Utils.findRequiredViewAsType(view, R.id.webView, "field 'mWebView'", BridgeWebView.class);
  }

  @Override
  public void unbind() {
    InvitationRewardsActivity target = this.target;
    // A second unbind throws here because the target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
  }
}
