/*
 * Turns the load-result callbacks for one interstitial or rewarded ad request into listener
 * events, reached through a dynamic proxy. AdMob creates one instance per load call, bound to an
 * ad format and an ad unit hash, and wraps it in a proxy of the bridge's AdLoadCBDispatcher
 * interface that the bridge load callback calls into. invoke routes each call by method name and
 * drops, with a warning, any call meant for the other format. A successful load stores the ad in
 * AdMob's per-unit map and attaches a full-screen content callback before notifying the listener;
 * a failed load clears that map entry and reports a mapped result code.
 */
package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Types;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdLoadCBDispatcherImpl implements InvocationHandler {

    private static final String _tag = "ad-load-cb-dispatcher-impl";

    private final AdMob _admob;
    private final AdMob.AdFormat _adFormat;
    /**
     * Key of this unit's entry in AdMob's ad data map, also passed with every listener event this
     * instance raises.
     */
    private final long _adUnitHash;
    private final IAdMobListener _listener;

    public AdLoadCBDispatcherImpl(AdMob admob, AdMob.AdFormat adFormat, long adUnitHash, IAdMobListener listener) {
        _admob = admob;
        _adFormat = adFormat;
        _adUnitHash = adUnitHash;
        _listener = listener;
    }

    /**
     * Picks the ads SDK class whose instance a successful load must deliver, used only to check
     * the loaded argument's type; UNKNOWN throws IllegalArgumentException, which
     * invokeDispatchOnAdLoaded catches and logs like any other failure.
     */
    private static Class<?> getAdClass(AdMob.AdFormat adFormat) throws ReflException {
        switch (adFormat) {
            case INTERSTITIAL:
                return Refl.getClass("com.google.android.gms.ads.interstitial.InterstitialAd");
            case REWARDED:
                return Refl.getClass("com.google.android.gms.ads.rewarded.RewardedAd");
            default:
                throw new IllegalArgumentException("invalid ad format");
        }
    }

    /**
     * For example, 'dispatchOnRewardedAdLoaded' arriving at an INTERSTITIAL instance yields a
     * message naming the 'interstitial' ad type.
     */
    private String getWrongAdFormatWarnString(String methodName) {
        return String.format("'%s()' called, but this instance was created for dispatching methods related with '%s' ad type", methodName, _adFormat.toString().toLowerCase());
    }

    /**
     * Expects exactly one LoadAdError argument; anything else is logged and ignored without
     * touching the ad map. Every path returns null, because reflective failures are caught and
     * logged here instead of reaching the proxy caller.
     */
    private Object invokeDispatchOnAdFailedToLoad(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdFailedToLoad: called");
        try {
            // Get class and methods needed
            Class<?> loadAdErrorClass = Refl.getClass("com.google.android.gms.ads.LoadAdError");
            // Shortly validate params
            if (args == null || args.length != 1 || !loadAdErrorClass.isInstance(args[0])) {
                Logger.error(_tag, "invokeDispatchOnAdFailedToLoad: unexpected arguments");
                return null;
            }
            // The map entry is removed below, so after a failed reload a show call for this hash
            // finds no ad and returns early instead of reusing an ad from an earlier successful
            // load.
            Object loadAdError = args[0];

            // remove reference to AdData since the ad failed to load
            _admob.clearAdData(_adUnitHash);

            // try get info required about the 'com.google.android.gms.ads.LoadAdError' to log
            String loadAdErrorToString = (String) Refl.getMethod(loadAdErrorClass, "toString").invoke(loadAdError);
            // The toString text is both logged and handed to the listener as the error
            // description, while getCode and getMessage below only feed toResultCode.
            Logger.error(_tag, "invokeDispatchOnAdFailedToLoad: " + loadAdErrorToString);
            // invoke callback
            int loadAdErrorCode = (int) Refl.getMethod(loadAdErrorClass, "getCode").invoke(loadAdError);
            String loadAdErrorMessage = (String) Refl.getMethod(loadAdErrorClass, "getMessage").invoke(loadAdError);
            _listener.onAdFailedToLoad(_adUnitHash, toResultCode(loadAdErrorCode, loadAdErrorMessage), loadAdErrorToString);
        } catch (Exception ex) {
            Logger.error(_tag, "invokeDispatchOnAdFailedToLoad: exception caught");
            Refl.LogException(ex);
        }
        return null;
    }

    /**
     * Code 3 becomes CapReached if the message contains 'Frequency cap reached.' and NoFill
     * otherwise, code 2 becomes NetworkError, and any other code becomes Unknown. For example,
     * code 3 with the message 'No fill.' yields NoFill.
     */
    private static Types.ResultCode toResultCode(int loadAdErrorCode, String loadAdErrorMessage) {
        switch (loadAdErrorCode) {
            case 3: // ERROR_CODE_NO_FILL
                if (loadAdErrorMessage.contains("Frequency cap reached.")) {
                    return Types.ResultCode.CapReached;
                }
                return Types.ResultCode.NoFill;
            case 2: // ERROR_CODE_NETWORK_ERROR
                return Types.ResultCode.NetworkError;
            default:
                return Types.ResultCode.Unknown;
        }
    }

    /**
     * The single argument must be an instance of this format's ad class. The ad is stored in AdMob
     * and its content callback is attached before onAdLoaded is reported, so by the time the
     * listener hears of the load, a show call for this hash finds the ad.
     */
    private Object invokeDispatchOnAdLoaded(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdLoaded: called");
        try {
            // Get class and methods needed
            Class<?> adClass = getAdClass(_adFormat);
            // Shortly validate params
            if (args == null || args.length != 1 || !adClass.isInstance(args[0])) {
                Logger.error(_tag, "invokeDispatchOnAdLoaded: unexpected arguments");
                return null;
            }
            Object ad = args[0]; // get ad

            // setup 'com.google.android.gms.ads.FullScreenContentCallback' interface
            // which will be executed on each operation of FS content of that ad
            FSContentCBDispatcherImpl implDispatcher = new FSContentCBDispatcherImpl(_admob, _adUnitHash, _listener);
            // The same dispatcher object is kept in AdData so that a later show call can set the
            // ad unit group hash on the dispatcher that receives this ad's full-screen events.
            _admob.setAdData(_adUnitHash, ad, implDispatcher);
            Method mSetFullScreenContentCB = Refl.getMethod(adClass, "setFullScreenContentCallback", Refl.getClass("com.google.android.gms.ads.FullScreenContentCallback"));
            Class<?> cFSContentCBImpl = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$FSContentCBImpl");
            Class<?> iFSContentCBDispatcher = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$FSContentCBDispatcher");
            // The bridge's FSContentCBImpl is built from a proxy of its FSContentCBDispatcher
            // interface, and every call on that proxy goes to implDispatcher; the resulting object
            // becomes the ad's full-screen content callback.
            Object fsContentCBImpl = cFSContentCBImpl.getConstructor(iFSContentCBDispatcher).newInstance(
                    Proxy.newProxyInstance(
                            iFSContentCBDispatcher.getClassLoader(),
                            new Class<?>[]{ iFSContentCBDispatcher },
                            implDispatcher
                    )
            );
            mSetFullScreenContentCB.invoke(ad, fsContentCBImpl);

            _listener.onAdLoaded(_adUnitHash);
        } catch (Exception ex) {
            Logger.error(_tag, "invokeDispatchOnAdLoaded: exception caught");
            Refl.LogException(ex);
        }
        return null;
    }

    /**
     * Routes by method name alone. Each of the four dispatch names is honoured only when it
     * matches this instance's format, otherwise it is logged and answered with null. Both formats
     * share the loaded and failed handlers, because only getAdClass depends on the format.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        Logger.debug(_tag, "invoke: dispatching " + methodName);
        // checks before dispatching to the needed method
        switch (methodName) {
            // interstitial
            case "dispatchOnInterstitialAdLoaded":
                if (_adFormat != AdMob.AdFormat.INTERSTITIAL) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(methodName));
                    return null;
                }
                return invokeDispatchOnAdLoaded(args);
            case "dispatchOnInterstitialAdFailedToLoad":
                if (_adFormat != AdMob.AdFormat.INTERSTITIAL) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(methodName));
                    return null;
                }
                return invokeDispatchOnAdFailedToLoad(args);
            // rewarded
            case "dispatchOnRewardedAdLoaded":
                if (_adFormat != AdMob.AdFormat.REWARDED) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(methodName));
                    return null;
                }
                return invokeDispatchOnAdLoaded(args);
            case "dispatchOnRewardedAdFailedToLoad":
                if (_adFormat != AdMob.AdFormat.REWARDED) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(methodName));
                    return null;
                }
                return invokeDispatchOnAdFailedToLoad(args);
            default:
                // Proxy instances also send hashCode, equals and toString to this handler, so
                // those calls and any unlisted name end up here.
                return Refl.invokeObjectMethod(proxy, method, args);
        }
    }
}
