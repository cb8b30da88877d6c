// Stand-in for AdMob's AdLoadCallback (the AdMob SDK is not served), base of the load callbacks.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) { }

    public void onAdFailedToLoad(LoadAdError loadAdError) { }
}
