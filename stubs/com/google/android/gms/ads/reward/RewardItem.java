/* Stand-in for Google Mobile Ads (com.google.android.gms.ads.reward.RewardItem); not the real library. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
