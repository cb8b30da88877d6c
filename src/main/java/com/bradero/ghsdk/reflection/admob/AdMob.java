/*
 * Drives the Google Mobile Ads SDK through reflection for native code: it initializes the SDK,
 * loads and shows interstitial and rewarded ads, and reports events to an IAdMobListener. The
 * static JNI entry points post their work to the main looper and use the lazily created singleton.
 * initialize must succeed first, since it resolves the reflected constructors and methods that
 * load and show reuse and sets the flag they check. Each load builds an AdLoadCBDispatcherImpl
 * behind a proxy. On success it stores the ad and its full-screen dispatcher in a map keyed by ad
 * unit hash, which show and the mediation-group lookup read and a failed load clears.
 */
package com.bradero.ghsdk.reflection.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class AdMob {

    private static final String _tag = "admob";

    /**
     * Only INTERSTITIAL and REWARDED are passed by the load methods; UNKNOWN makes
     * AdLoadCBDispatcherImpl.getAdClass throw.
     */
    enum AdFormat {
        UNKNOWN,
        INTERSTITIAL,
        REWARDED
    }

    private static AdMob _instance;

    /**
     * Creates the single instance on first call; every JNI entry point goes through here, so the
     * ad map and reflected members are shared by all of them.
     */
    public static AdMob instance() {
        if (_instance == null) {
            _instance = new AdMob();
        }
        return _instance;
    }

    /**
     * Set only at the very end of an initialize call that threw nothing; while it is false, loads
     * and shows return with a warning and a later initialize call runs the whole setup again.
     */
    private boolean _inited = false;
    private Activity _activity = null;
    private IAdMobListener _listener = null;
    /**
     * Holds the ad from the last successful load of each unit hash; a newer successful load
     * replaces the entry, and entries are removed only through clearAdData, which a failed load
     * triggers.
     */
    private final Map<Long, AdData> _adDataMap = new HashMap<>();

    public void clearAdData(long adUnitHash) {
        _adDataMap.remove(adUnitHash);
    }

    public void setAdData(long adUnitHash, Object ad, FSContentCBDispatcherImpl fsContentCBDispatcher) {
        _adDataMap.put(adUnitHash, new AdData(ad, fsContentCBDispatcher));
    }

    /**
     * Keeps the ad together with the dispatcher behind its full-screen content callback, so show
     * can set the group hash on the dispatcher that belongs to that very ad.
     */
    private static class AdData {
        public Object _ad;
        public FSContentCBDispatcherImpl _fsContentCBDispatcher;

        public AdData(Object ad, FSContentCBDispatcherImpl fsContentCBDispatcher) {
            _ad = ad;
            _fsContentCBDispatcher = fsContentCBDispatcher;
        }
    }

    // <editor-fold desc="JNI EXPORTS ////////////////////////////////////////////////////////////">

    private static void _initializeFromJNI(final Activity activity, final List<String> testDevicesHashedIds, final long cbRef, final long cbDataRef) {
        // Returns at once and initializes later on the main thread, so failures inside initialize
        // are only logged; cbRef and cbDataRef are wrapped in AdMobListenerJNI so every event
        // carries them back.
        Logger.debug(_tag, "_initializeFromJNI: called");
        new Handler(Looper.getMainLooper()).post(() -> {
            Logger.debug(_tag, "_initializeFromJNI: main thread");
            instance().initialize(activity, testDevicesHashedIds, new AdMobListenerJNI(cbRef, cbDataRef));
        });
    }

    /**
     * Like the other load and show entry points, this only queues the call on the main thread; the
     * hash is the caller's key for the unit and comes back in the listener events.
     */
    private static void _loadInterstitialAdFromJNI(final String adUnitId, final long adUnitHash) {
        Logger.debug(_tag, "_loadInterstitialAdFromJNI: called");
        new Handler(Looper.getMainLooper()).post(() -> {
            Logger.debug(_tag, "_loadInterstitialAdFromJNI: main thread");
            instance().loadInterstitialAd(adUnitId, adUnitHash);
        });
    }

    private static void _loadRewardedAdFromJNI(final String adUnitId, final long adUnitHash) {
        Logger.debug(_tag, "_loadRewardedAdFromJNI: called");
        new Handler(Looper.getMainLooper()).post(() -> {
            Logger.debug(_tag, "_loadRewardedAdFromJNI: main thread");
            instance().loadRewardedAd(adUnitId, adUnitHash);
        });
    }

    /**
     * adUnitGroupHash does not select the ad, which is looked up by adUnitHash alone; it is handed
     * to the ad's full-screen dispatcher before showing.
     */
    private static void _showInterstitialAdFromJNI(final long adUnitHash, final long adUnitGroupHash) {
        Logger.debug(_tag, "_showInterstitialAdFromJNI: called");
        new Handler(Looper.getMainLooper()).post(() -> {
            Logger.debug(_tag, "_showInterstitialAdFromJNI: main thread");
            instance().showInterstitialAd(adUnitHash, adUnitGroupHash);
        });
    }

    private static void _showRewardedAdFromJNI(final long adUnitHash, final long adUnitGroupHash) {
        Logger.debug(_tag, "_showRewardedAdFromJNI: called");
        new Handler(Looper.getMainLooper()).post(() -> {
            Logger.debug(_tag, "_showRewardedAdFromJNI: main thread");
            instance().showRewardedAd(adUnitHash, adUnitGroupHash);
        });
    }

    /**
     * Runs synchronously on the calling thread, since it must return a value. It returns an empty
     * string when no ad is stored for the hash or any reflective step throws, and otherwise the
     * 'mediation_group_name' extra, which Bundle.getString gives as null when that key is absent.
     */
    private static String _getMediationGroupNameFromJNI(long adUnitHash) {
        Logger.debug(_tag, "_getMediationGroupNameFromJNI: called");
        AdData adData = instance()._adDataMap.get(adUnitHash);
        if (adData == null) {
            Logger.warn(_tag, "_getMediationGroupNameFromJNI: ad unit with " + adUnitHash + " hash is not ready yet");
            return "";
        }

        try {
            // The runtime class of the stored ad is used, so the same lookup serves interstitial
            // and rewarded ads.
            Class<?> adClass = adData._ad.getClass();

            // com.google.android.gms.ads.ResponseInfo <- com.google.android.gms.ads.interstitial.InterstitialAd
            //                                         <- com.google.android.gms.ads.rewarded.RewardedAd
            Class<?> cResponseInfo = Refl.getClass("com.google.android.gms.ads.ResponseInfo");
            // com.google.android.gms.ads.ResponseInfo com.google.android.gms.ads.interstitial.InterstitialAd.getResponseInfo()
            //                                         com.google.android.gms.ads.rewarded.RewardedAd.getResponseInfo()
            Method mGetResponseInfo = Refl.tryGetMethod(adClass, "getResponseInfo");
            // android.os.Bundle com.google.android.gms.ads.ResponseInfo.getResponseExtras()
            Method mGetResponseExtras = Refl.getMethod(cResponseInfo, "getResponseExtras");
            Object responseInfo = mGetResponseInfo.invoke(adData._ad);
            Bundle responseExtras = (Bundle) mGetResponseExtras.invoke(responseInfo);
            String mediationGroupName = responseExtras.getString("mediation_group_name");
            return mediationGroupName;

        } catch (Exception ex) {
            Logger.error(_tag, "_getMediationGroupNameFromJNI: exception caught");
            Refl.LogException(ex);
        }
        return "";
    }

    // </editor-fold>

    private Constructor<?> _ctorAdRequest_Builder;
    /**
     * Together with the AdRequest.Builder constructor, this builds a fresh default AdRequest for
     * each load.
     */
    private Method _mBuild;
    /**
     * Bridge interface proxied once per load; the two constructors below wrap such a proxy in the
     * bridge's interstitial or rewarded load callback.
     */
    private Class<?> _intfAdLoadCBDispatcher;
    private Constructor<?> _ctorIntAdLoadCBImpl;
    private Constructor<?> _ctorRVAdLoadCBImpl;
    private Class<?> _intfOnUserEarnedRewardListener;

    /**
     * Load methods are static and are invoked with a null receiver; show methods are invoked on
     * the stored ad object.
     */
    private Method _mIntAdLoad;
    private Method _mIntAdShow;
    private Method _mRewAdLoad;
    private Method _mRewAdShow;

    /**
     * Resolves every class, constructor and method that the load and show calls reuse; a lookup
     * that throws here aborts initialize before _inited is set.
     */
    private void _setupReflection() throws ReflException, NoSuchMethodException {
        // { com/google/android/gms/ads/AdRequest
        //                            /Builder
        Class<?> cAdRequest = Refl.getClass("com.google.android.gms.ads.AdRequest");
        Class<?> cAdRequest_Builder = Refl.getClass("com.google.android.gms.ads.AdRequest$Builder");
        // public AdRequest.Builder()
        _ctorAdRequest_Builder = cAdRequest_Builder.getConstructor();
        // public com.google.android.gms.ads.AdRequest AdRequest.Builder.build()
        _mBuild = Refl.getMethod(cAdRequest_Builder, "build");

        // { com/google/android/gms/ads/OnUserEarnedRewardListener
        _intfOnUserEarnedRewardListener = Refl.getClass("com.google.android.gms.ads.OnUserEarnedRewardListener");

        // public abstract class com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
        // public void com.google.android.gms.ads.interstitial.InterstitialAd.load(Context, String, com.google.android.gms.ads.AdRequest, InterstitialAdLoadCallback)
        Class<?> cIntAdLoadCB = Refl.getClass("com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback");
        Class<?> cIntAd = Refl.getClass("com.google.android.gms.ads.interstitial.InterstitialAd");
        _mIntAdLoad = Refl.getMethod(cIntAd, "load", Context.class, String.class, cAdRequest, cIntAdLoadCB);
        // public void com.google.android.gms.ads.interstitial.InterstitialAd.show(Activity)
        _mIntAdShow = Refl.getMethod(cIntAd, "show", Activity.class);

        // public abstract class com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
        // public void com.google.android.gms.ads.rewarded.RewardedAd.load(Context, String, com.google.android.gms.ads.AdRequest, RewardedAdLoadCallback)
        Class<?> cRVAdLoadCB = Refl.getClass("com.google.android.gms.ads.rewarded.RewardedAdLoadCallback");
        Class<?> cRVAd = Refl.getClass("com.google.android.gms.ads.rewarded.RewardedAd");
        _mRewAdLoad = Refl.getMethod(cRVAd, "load", Context.class, String.class, cAdRequest, cRVAdLoadCB);
        // public void com.google.android.gms.ads.rewarded.RewardedAd.show(Activity, OnUserEarnedRewardListener)
        _mRewAdShow = Refl.getMethod(cRVAd, "show", Activity.class, _intfOnUserEarnedRewardListener);

        // public class com.bradero.ghsdk.bridge.AdMob
        //                 /AdLoadCBDispatcher
        // implementations of 'AdMob.AdLoadCBDispatcher' interface
        _intfAdLoadCBDispatcher = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$AdLoadCBDispatcher");
        // getConstructor finds only public constructors, so both bridge callback classes need a
        // public one taking the AdLoadCBDispatcher interface.
        _ctorIntAdLoadCBImpl = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$IntAdLoadCBImpl").getConstructor(_intfAdLoadCBDispatcher);
        _ctorRVAdLoadCBImpl = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$RVAdLoadCBImpl").getConstructor(_intfAdLoadCBDispatcher);
    }

    // 'AdMob.initialize()' must be called only once
    // per application
    public void initialize(final Activity activity, final List<String> testDevicesHashedIds, final IAdMobListener listener) {
        // After a successful call, later calls only log; the activity and listener from the first
        // call stay in use.
        if (_inited) {
            Logger.error(_tag, "initialize: already initialized");
            return;
        }
        _activity = activity;
        _listener = listener;
        try {
            // setup reflection for needed operations
            _setupReflection();

            // { com/google/android/gms/ads/MobileAds
            // public static void MobileAds.setRequestConfiguration(RequestConfiguration configuration)
            Class<?> cMobileAds = Refl.getClass("com.google.android.gms.ads.MobileAds");
            // Test device ids go through RequestConfiguration.Builder and are applied with the
            // static setRequestConfiguration before MobileAds.initialize is invoked; build is
            // called on the builder returned by setTestDeviceIds.
            Class<?> cRequestConfiguration_Builder = Refl.getClass("com.google.android.gms.ads.RequestConfiguration$Builder");
            Constructor<?> ctorRequestConfiguration_Builder = cRequestConfiguration_Builder.getConstructor();
            Object requestConfigurationBuilder = ctorRequestConfiguration_Builder.newInstance();
            Method mSetTestDeviceIds = Refl.getMethod(cRequestConfiguration_Builder, "setTestDeviceIds", List.class);
            Object builderWithTestDevices = mSetTestDeviceIds.invoke(requestConfigurationBuilder, testDevicesHashedIds);
            Method mBuild = Refl.getMethod(cRequestConfiguration_Builder, "build");
            Object requestConfiguration = mBuild.invoke(builderWithTestDevices);
            Method mSetRequestConfiguration = Refl.getMethod(cMobileAds, "setRequestConfiguration", Refl.getClass("com.google.android.gms.ads.RequestConfiguration"));
            mSetRequestConfiguration.invoke(null, requestConfiguration);
            //  }

            // { com.google.android.gms.ads.initialization.OnInitializationCompleteListener
            Class<?> cOnInitializationCompleteListener = Refl.getClass("com.google.android.gms.ads.initialization.OnInitializationCompleteListener");
            // public void MobileAds.initialize(Context, OnInitializationCompleteListener)
            Method mInitialize = Refl.getMethod(cMobileAds, "initialize", Context.class, cOnInitializationCompleteListener);
            // the listener interface is implemented through a proxy backed by OnInitializationCompleteListenerImpl
            Object initializeCompleteListener = Proxy.newProxyInstance(cOnInitializationCompleteListener.getClassLoader(),
                    new Class<?>[]{ cOnInitializationCompleteListener },
                    new OnInitializationCompleteListenerImpl(this._listener));
            // The activity serves as the Context. _inited is set once this call returns without
            // throwing, not when the completion listener fires, so loads are accepted from that
            // point on.
            mInitialize.invoke(null, this._activity, initializeCompleteListener);
            //  }

            _inited = true;
        } catch (Exception ex) {
            Logger.error(_tag, "initialize: exception caught");
            Refl.LogException(ex);
        }
    }

    // The method won't load Interstitial Ad if
    // 'initialize()' didn't succeed
    public void loadInterstitialAd(final String adUnitId, final long adUnitHash) {
        if (!_inited) {
            Logger.warn(_tag, "loadInterstitialAd: must be called after 'initialize()'");
            return;
        }
        // Every call makes a new AdRequest and a new dispatcher bound to INTERSTITIAL and this
        // hash, wraps it as proxy then bridge IntAdLoadCBImpl, and passes it to the static
        // InterstitialAd.load with the stored activity; the outcome arrives through that
        // dispatcher, not from this method.
        try {
            // create AdRequest
            Object adRequest = _mBuild.invoke(_ctorAdRequest_Builder.newInstance());

            // { com.bradero.ghsdk.bridge.AdMob$AdLoadCBDispatcher
            //   com.bradero.ghsdk.reflection.admob.AdLoadCBDispatcherImpl

            // set up proxy for dispatching methods
            Object dispatcherProxy = Proxy.newProxyInstance(_intfAdLoadCBDispatcher.getClassLoader(),
                    new Class<?>[]{ _intfAdLoadCBDispatcher },
                    new AdLoadCBDispatcherImpl(this, AdFormat.INTERSTITIAL, adUnitHash, _listener));
            // com.bradero.ghsdk.bridge.AdMob$IntAdLoadCBImpl
            Object callbackImpl = _ctorIntAdLoadCBImpl.newInstance(dispatcherProxy);

            // start the loading process of interstitial advertisement
            _mIntAdLoad.invoke(null, _activity, adUnitId, adRequest, callbackImpl);

            //  }
        } catch (Exception ex) {
            Logger.error(_tag, "loadInterstitialAd: exception caught");
            Refl.LogException(ex);
        }
    }

    // The method won't load Rewarded Ad if
    // 'initialize()' didn't succeed
    public void loadRewardedAd(final String adUnitId, final long adUnitHash) {
        if (!_inited) {
            Logger.warn(_tag, "loadRewardedAd: must be called after 'initialize()'");
            return;
        }
        // Same flow as loadInterstitialAd, with a REWARDED dispatcher, the bridge RVAdLoadCBImpl
        // and RewardedAd.load; when one hash is loaded twice, the last successful load owns the
        // map entry and a failed one removes it.
        try {
            // create AdRequest
            Object adRequest = _mBuild.invoke(_ctorAdRequest_Builder.newInstance());

            // { com.bradero.ghsdk.bridge.AdMob$AdLoadCBDispatcher
            //   com.bradero.ghsdk.reflection.admob.AdLoadCBDispatcherImpl

            // set up proxy for dispatching methods
            Object dispatcherProxy = Proxy.newProxyInstance(_intfAdLoadCBDispatcher.getClassLoader(),
                    new Class<?>[]{ _intfAdLoadCBDispatcher },
                    new AdLoadCBDispatcherImpl(this, AdFormat.REWARDED, adUnitHash, _listener));
            // com.bradero.ghsdk.bridge.AdMob$RVAdLoadCBImpl
            Object callbackImpl = _ctorRVAdLoadCBImpl.newInstance(dispatcherProxy);

            // start the loading process of rewarded advertisement
            _mRewAdLoad.invoke(null, _activity, adUnitId, adRequest, callbackImpl);

            //  }
        } catch (Exception ex) {
            Logger.error(_tag, "loadRewardedAd: exception caught");
            Refl.LogException(ex);
        }
    }

    // The method won't show Interstitial Ad if
    // it was called before AdLoadCBDispatcher.dispatchOnInterstitialAdLoaded
    // or AdMob wasn't initialized
    public void showInterstitialAd(long adUnitHash, long adUnitGroupHash) {
        if (!_inited) {
            Logger.warn(_tag, "showInterstitialAd: must be called after 'initialize()'");
            return;
        }

        // Only an ad stored by a successful load is shown; the entry is not removed here, so
        // showing the same hash again invokes show on the same ad object.
        AdData adData = _adDataMap.get(adUnitHash);
        if (adData == null) {
            Logger.warn(_tag, "showInterstitialAd: ad unit with " + adUnitHash + " hash is not ready yet");
            return;
        }
        try {
            // The group hash is set before show is invoked, so it is in place on the dispatcher
            // before the ad can raise any full-screen event.
            adData._fsContentCBDispatcher.setAdUnitGroupHash(adUnitGroupHash);
            _mIntAdShow.invoke(adData._ad, _activity);
        } catch (Exception ex) {
            Logger.error(_tag, "showInterstitialAd: exception caught");
            Refl.LogException(ex);
        }
    }

    // The method won't show Rewarded Ad if
    // it was called before AdLoadCBDispatcher.dispatchOnRewardedAdLoaded
    // or AdMob wasn't initialized
    public void showRewardedAd(long adUnitHash, long adUnitGroupHash) {
        if (!_inited) {
            Logger.warn(_tag, "showRewardedAd: must be called after 'initialize()'");
            return;
        }

        AdData adData = _adDataMap.get(adUnitHash);
        if (adData == null) {
            Logger.warn(_tag, "showRewardedAd: ad unit with " + adUnitHash + " hash is not ready yet");
            return;
        }
        try {
            adData._fsContentCBDispatcher.setAdUnitGroupHash(adUnitGroupHash);
            // A new reward listener proxy is built for every show, carrying both hashes, and its
            // events go to the same IAdMobListener as the full-screen events.
            Object onUserEarnedRewardListenerProxy = Proxy.newProxyInstance(
                    _intfOnUserEarnedRewardListener.getClassLoader(),
                    new Class<?>[] { _intfOnUserEarnedRewardListener },
                    new OnUserEarnedRewardListenerImpl(adUnitHash, adUnitGroupHash, _listener));
            _mRewAdShow.invoke(adData._ad, _activity, onUserEarnedRewardListenerProxy);
        } catch (Exception ex) {
            Logger.error(_tag, "showRewardedAd: exception caught");
            Refl.LogException(ex);
        }
    }
}
