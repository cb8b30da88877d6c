// Stand-in for AdMob's RewardItem (the AdMob SDK is not served): the reward of a rewarded ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
