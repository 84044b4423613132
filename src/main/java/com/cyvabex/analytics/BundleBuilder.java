/*
 * Chains string puts into one Bundle, and build returns that same instance, so later puts still
 * change it.
 */
package com.cyvabex.analytics;

import android.os.Bundle;

public class BundleBuilder {

    private Bundle bundle = new Bundle();

    public BundleBuilder put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
