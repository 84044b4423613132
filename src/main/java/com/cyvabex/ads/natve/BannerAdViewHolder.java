/*
 * Holds the banner's views, bound by ButterKnife, and switches them between loading and ad states.
 * The active flag is set on construction and cleared by hide. Once cleared, showLoading and showAd
 * do nothing, so a hidden banner stays hidden. The root view's tag mirrors active as a Boolean.
 */
package com.cyvabex.ads.natve;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyvabex.resources.R;

public class BannerAdViewHolder {
    private boolean active;
    private ViewGroup rootView;
    @BindView(R.id.ad_content_container)
    ViewGroup adContainer;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.close)
    ImageView close;

    public BannerAdViewHolder(Context context, ViewGroup rootView) {
        this.rootView = rootView;
        this.active = true;
        this.rootView.setTag(true);
        // Binding must come before the progressBar access below, since the fields are filled only
        // by bind.
        ButterKnife.bind(this, rootView);
        this.progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#cdcdcd"), PorterDuff.Mode.SRC_IN);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        this.close.setOnClickListener(listener);
    }

    public void hide() {
        this.active = false;
        this.rootView.setTag(false);
        this.rootView.setVisibility(View.GONE);
    }

    public void showLoading() {
        if (active) {
            this.rootView.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the container's layout space, so the banner size doesn't jump when
            // the ad appears.
            this.adContainer.setVisibility(View.INVISIBLE);
            this.close.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the ad content and close button and hides the spinner, but only while the holder is
     * active.
     */
    public void showAd() {
        if (active) {
            this.rootView.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.adContainer.setVisibility(View.VISIBLE);
            this.close.setVisibility(View.VISIBLE);
        }
    }

    public ViewGroup getAdContainer() {
        return this.adContainer;
    }
}
