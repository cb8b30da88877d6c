// Stand-in for AdMob's FullScreenContentCallback (the AdMob SDK is not served): every callback does
// nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() { }

    public void onAdDismissedFullScreenContent() { }

    public void onAdFailedToShowFullScreenContent(AdError adError) { }

    public void onAdImpression() { }

    public void onAdShowedFullScreenContent() { }
}
