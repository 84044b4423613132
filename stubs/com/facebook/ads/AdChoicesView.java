/* Stand-in for the Facebook Audience Network SDK (com.facebook.ads.AdChoicesView); not the real library: an empty view. */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
