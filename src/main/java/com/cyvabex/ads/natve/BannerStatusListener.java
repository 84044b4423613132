/*
 * Receives integer status codes from BannerAdController: 1 on loading, 2 on loaded, 3 on failure
 * and 4 on destroy.
 */
package com.cyvabex.ads.natve;

public interface BannerStatusListener {
    void onStatusChanged(int i);
}
