/* Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats.NativeAdOptions); not the real library. */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
