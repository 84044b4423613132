/*
 * Binds GuideActivity's close icon, pager and indicator fields, and connects the close icon's
 * clicks to onClose. unbind clears those fields and the listener, and a second call throws
 * IllegalStateException.
 */
package global.juscall.android;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvabex.res.R;
import com.cyvabex.widget.CirclePageIndicator;

public class GuideActivity_ViewBinding implements Unbinder {

  private GuideActivity target;

  private View closeView;

  public GuideActivity_ViewBinding(GuideActivity target, View view) {
    this.target = target;
    // The description string is only used in the error raised when the view is missing or has the
    // wrong type.
    View closeView = Utils.findRequiredView(view, R.id.close, "field 'mIvClose' and method 'onClose'");
    target.mIvClose = Utils.castView(closeView, R.id.close, "field 'mIvClose'", ImageView.class);
    this.closeView = closeView;
    // DebouncingOnClickListener filters rapid repeat taps before calling onClose.
    closeView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
          target.onClose();
      }
    });
    target.mViewPager = Utils.findRequiredViewAsType(view, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(view, R.id.pager_indicator, "field 'mIndicator'", CirclePageIndicator.class);
  }

  @Override
  public void unbind() {
    GuideActivity target = this.target;
    // The target is set to null on the first call, so a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvClose = null;
    target.mViewPager = null;
    target.mIndicator = null;

    closeView.setOnClickListener(null);
    closeView = null;
  }
}
