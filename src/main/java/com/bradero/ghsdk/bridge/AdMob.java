/*
 * AdMob's load and full-screen callbacks are abstract classes, and java.lang.reflect.Proxy can
 * only implement interfaces. So these concrete subclasses are what AdMob receives, and each
 * overridden callback passes its argument unchanged to the dispatcher given at construction. The
 * dispatchers hold no other state. One AdLoadCBDispatcher serves both interstitial and rewarded
 * loads, and each ad type reaches its own pair of methods.
 */
package com.bradero.ghsdk.bridge;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdMob's callback classes, which reflection/admob cannot make as proxies, forwarding each
 * callback to a dispatcher interface that reflection/admob implements by proxy. Looked up by name
 * (Refl.BRIDGE_PKG).
 */
public class AdMob {

    /**
     * Implemented once for both load callback classes; the method that is called tells an
     * interstitial result from a rewarded one.
     */
    public interface AdLoadCBDispatcher {
        void dispatchOnInterstitialAdLoaded(InterstitialAd ad);

        void dispatchOnInterstitialAdFailedToLoad(LoadAdError loadAdError);

        void dispatchOnRewardedAdLoaded(RewardedAd ad);

        void dispatchOnRewardedAdFailedToLoad(LoadAdError loadAdError);
    }

    /**
     * Mirrors FullScreenContentCallback's five methods one to one and is used for any full-screen
     * ad type.
     */
    public interface FSContentCBDispatcher {
        void dispatchOnAdClicked();

        void dispatchOnAdDismissedFullScreenContent();

        void dispatchOnAdFailedToShowFullScreenContent(AdError adError);

        void dispatchOnAdImpression();

        void dispatchOnAdShowedFullScreenContent();
    }

    public static class IntAdLoadCBImpl extends InterstitialAdLoadCallback {
        /**
         * Used on every callback, so construction needs a non-null dispatcher.
         */
        private final AdLoadCBDispatcher _dispatcher;

        public IntAdLoadCBImpl(AdLoadCBDispatcher dispatcher) {
            _dispatcher = dispatcher;
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            _dispatcher.dispatchOnInterstitialAdLoaded(ad);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            _dispatcher.dispatchOnInterstitialAdFailedToLoad(loadAdError);
        }
    }

    public static class RVAdLoadCBImpl extends RewardedAdLoadCallback {
        private final AdLoadCBDispatcher _dispatcher;

        public RVAdLoadCBImpl(AdLoadCBDispatcher dispatcher) {
            _dispatcher = dispatcher;
        }

        @Override
        public void onAdLoaded(RewardedAd ad) {
            _dispatcher.dispatchOnRewardedAdLoaded(ad);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            _dispatcher.dispatchOnRewardedAdFailedToLoad(loadAdError);
        }
    }

    public static class FSContentCBImpl extends FullScreenContentCallback {
        private final FSContentCBDispatcher _dispatcher;

        public FSContentCBImpl(FSContentCBDispatcher dispatcher) {
            _dispatcher = dispatcher;
        }

        @Override
        public void onAdClicked() {
            _dispatcher.dispatchOnAdClicked();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            _dispatcher.dispatchOnAdDismissedFullScreenContent();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // The only full-screen event that carries data; the AdError reaches the dispatcher as
            // it came.
            _dispatcher.dispatchOnAdFailedToShowFullScreenContent(adError);
        }

        @Override
        public void onAdImpression() {
            _dispatcher.dispatchOnAdImpression();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            _dispatcher.dispatchOnAdShowedFullScreenContent();
        }
    }
}
