/*
 * Binds CreditsFragment's annotated fields to views found by id in source. It also wires three
 * clicks: tv_credits to showWindow, btn_try_again to onTryAgain and tv_go to openCenterActivity.
 * The clickable views are kept here as well so unbind can detach their listeners. The fields are
 * set only after the constructor runs, and unbind sets them back to null.
 */
package global.juscall.android.main;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.cyvabex.res.R;

import global.juscall.android.widget.CenterDrawableTextView;

public class CreditsFragment_ViewBinding implements Unbinder {
    private CreditsFragment target;

    private View viewCredits;
    private View viewTryAgain;
    private View viewGo;

    public CreditsFragment_ViewBinding(final CreditsFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent, naming the field in the message. The cast
        // then checks the view's type.
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", BridgeWebView.class);
        view = Utils.findRequiredView(source, R.id.tv_credits, "field 'mTvCredits' and method 'showWindow'");
        target.mTvCredits = Utils.castView(view, R.id.tv_credits, "field 'mTvCredits'", CenterDrawableTextView.class);
        viewCredits = view;
        // DebouncingOnClickListener ignores clicks that follow too closely after a previous one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.showWindow(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_try_again, "field 'mBtnTryAgain' and method 'onTryAgain'");
        target.mBtnTryAgain = Utils.castView(view, R.id.btn_try_again, "field 'mBtnTryAgain'", Button.class);
        viewTryAgain = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onTryAgain();
            }
        });
        target.mEmptyView = Utils.findRequiredView(source, R.id.view_empty, "field 'mEmptyView'");
        target.mWebCreditsView = Utils.findRequiredView(source, R.id.view_web, "field 'mWebCreditsView'");
        target.mViewIntroduceCredits = Utils.findRequiredView(source, R.id.view_introduce_credits, "field 'mViewIntroduceCredits'");
        target.mViewIntroduceCenter = Utils.findRequiredView(source, R.id.view_introduce_center, "field 'mViewIntroduceCenter'");
        view = Utils.findRequiredView(source, R.id.tv_go, "field 'mTvGo' and method 'openCenterActivity'");
        target.mTvGo = Utils.castView(view, R.id.tv_go, "field 'mTvGo'", TextView.class);
        viewGo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.openCenterActivity();
            }
        });
    }

    @Override
    public void unbind() {
        CreditsFragment target = this.target;
        // A second unbind throws, because target was cleared the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mWebView = null;
        target.mTvCredits = null;
        target.mBtnTryAgain = null;
        target.mEmptyView = null;
        target.mWebCreditsView = null;
        target.mViewIntroduceCredits = null;
        target.mViewIntroduceCenter = null;
        target.mTvGo = null;

        // Clearing the listeners stops the views from holding on to the fragment.
        viewCredits.setOnClickListener(null);
        viewCredits = null;
        viewTryAgain.setOnClickListener(null);
        viewTryAgain = null;
        viewGo.setOnClickListener(null);
        viewGo = null;
    }
}
