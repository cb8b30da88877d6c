// Stand-in for AdMob's InterstitialAd (the AdMob SDK is not served): loads and shows through
// StandInAds, which serves the ad units given to it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAds;

public class InterstitialAd extends StandInAds.Ad {
    InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        StandInAds.load(adUnitId, callback, InterstitialAd::new);
    }

    public void show(Activity activity) {
        showOn(activity, null);
    }
}
