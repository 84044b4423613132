/*
 * ButterKnife binding for BannerAdViewHolder. It fills the adContainer, progressBar and close
 * fields by looking up each view in source by id and casting it to the expected type.
 * findRequiredViewAsType throws if a view is missing, using the field description in its message.
 * unbind does nothing, so the fields stay set.
 */
package com.cyvabex.ads.natve;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.resources.R;

public class BannerAdViewHolder_ViewBinding implements Unbinder {
    private BannerAdViewHolder target;

    public BannerAdViewHolder_ViewBinding(BannerAdViewHolder target, View source) {
        this.target = target;
        target.adContainer = Utils.findRequiredViewAsType(source, R.id.ad_content_container, "field 'adContainer'", ViewGroup.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.close = Utils.findRequiredViewAsType(source, R.id.close, "field 'close'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
