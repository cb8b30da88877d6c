package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * This function is used to implement an object that will be called when an interstitial or rewarded ad has finished playing and the UI
 * has been dismissed.
 */
public class FSContentCBDispatcherImpl implements InvocationHandler {
    /**
     * Boxed so that null can mean the group hash has not been set yet. getAdUnitGroupHash reports
     * that state as 0.
     */
    private Long _adUnitGroupHash;
    private final AdMob _admob;
    private final long _adUnitHash;
    private final IAdMobListener _listener;
    private static final String _tag = "fs-content-cb-dispatcher-impl";

    /**
     * Constructor.
     *
     * @param admob     This is an instance of the AdMod class.
     * @param adUnitHash     This is the hash of the ad unit (an int, but needs to be a long to convert it to an unsigned int).
     * @param listener  This is the listener object (that listens to ad events).
     */
    public FSContentCBDispatcherImpl(final AdMob admob, final long adUnitHash, final IAdMobListener listener) {
        _admob = admob;
        _adUnitHash = adUnitHash;
        _adUnitGroupHash = null; // Will be set when `setAdUnitGroupHash` is called on the ad object
        _listener = listener;
    }

    /**
     * FullScreenContentCallback().dispatchOnAdClicked is invoked when an ad shown via
     * FullScreenContentCallback.showFullScreenContent has been clicked.
     *
     * @param args These are the arguments with which the above method was invoked.
     * @return Returns null.
     */
    private Object invokeDispatchOnAdClicked(final Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdClicked: called");
        try {
            // A Proxy passes null args for a method with no parameters. A non-null array therefore
            // means the signature is not the one expected, and the event is logged and dropped
            // without reaching the listener.
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdClicked: unexpected arguments");
                return null;
            }

            _listener.onAdClicked(_adUnitHash, getAdUnitGroupHash());

            return null;
        } catch (Exception e) {
            // Any Exception from the listener or from reflection is logged here and not rethrown,
            // so it does not propagate back into the ad SDK through the proxy.
            Logger.error(_tag, "invokeDispatchOnAdClicked: exception caught");
            Refl.LogException(e);
            return null;
        }
    }

    /**
     * FullScreenContentCallback().dispatchOnAdDismissedFullScreenContent is invoked when an ad dismisses FullScreenContent.
     *
     * @param args These are the arguments with which the above method was invoked.
     * @return Returns null.
     */
    private Object invokeDispatchOnAdDismissedFullScreenContent(final Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdDismissedFullScreenContent: called");
        try {
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdDismissedFullScreenContent: unexpected arguments");
                return null;
            }

            // Clean up on dismissal
            _admob.clearAdData(_adUnitHash);

            // Keep this order: the unit's ad data is cleared before the listener is told of the
            // dismissal, so anything the listener sets up for this unit in response is not cleared
            // afterwards.
            _listener.onAdDismissedFSContent(_adUnitHash, getAdUnitGroupHash());

            return null;
        } catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdDismissedFullScreenContent: exception caught");
            Refl.LogException(e);
            return null;
        }
    }

    /**
     * FullScreenContentCallback().dispatchOnAdFailedToShowFullScreenContent is invoked when an ad fails to show.
     *
     * @param args These are the arguments with which the above method was invoked.
     * @return Returns null.
     */
    private Object invokeDispatchOnAdFailedToShowFullScreenContent(final Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdFailedToShowFullScreenContent: called");
        try {
            final Class<?> classAdError = Refl.getClass("com.google.android.gms.ads.AdError");

            // Exactly one AdError argument is required. Otherwise the ad data is kept and the
            // listener is not told of the failure.
            if ((args == null) || (args.length != 1) || !classAdError.isInstance(args[0])) {
                Logger.error(_tag, "invokeDispatchOnAdFailedToShowFullScreenContent: unexpected arguments");
                return null;
            }

            final Object adError = args[0]; // Really a com.google.android.gms.ads.AdError object

            // Clean up on fail to show FullScreenContent
            _admob.clearAdData(_adUnitHash);

            // As on dismissal, the ad data is cleared before the listener is called.
            _listener.onAdFailedToShowFSContent(_adUnitHash, getAdUnitGroupHash());

            return null;
        } catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdFailedToShowFullScreenContent: exception caught");
            Refl.LogException(e);
            return null;
        }
    }

    /**
     * FullScreenContentCallback().dispatchOnAdImpression is invoked when an ad has recorded an impression.
     *
     * @param args These are the arguments with which the above method was invoked.
     * @return Returns null.
     */
    private Object invokeDispatchOnAdImpression(final Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdImpression: called");
        try {
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdImpression: unexpected arguments");
                return null;
            }

            _listener.onAdImpression(_adUnitHash, getAdUnitGroupHash());

            return null;
        } catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdImpression: exception caught");
            Refl.LogException(e);
            return null;
        }
    }

    /**
     * FullScreenContentCallback().dispatchOnAdShowedFullScreenContent is invoked when an onAdShowedFullScreenContent is called.
     *
     * @param args These are the arguments with which the above method was invoked.
     * @return Returns null.
     */
    private Object invokeDispatchOnAdShowedFullScreenContent(final Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdShowedFullScreenContent: called");
        try {
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdShowedFullScreenContent: unexpected arguments");
                return null;
            }

            _listener.onAdShowedFSContent(_adUnitHash, getAdUnitGroupHash());

            return null;
        } catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdShowedFullScreenContent: exception caught");
            Refl.LogException(e);
            return null;
        }
    }

    /**
     * Callbacks arriving before setAdUnitGroupHash get 0, so a listener cannot tell an unset group
     * from a group whose hash is 0.
     */
    public long getAdUnitGroupHash() {
        if (_adUnitGroupHash == null) {
            Logger.warn(_tag, "getAdUnitGroupHash: _adUnitGroupHash is null. Returning 0");
            return 0;
        } else {
            return _adUnitGroupHash;
        }
    }

    /**
     * Implementation of the `invoke` method of InvocationHandler. For this invocation handler, the methods to react to on the proxied
     * object will be:
     *   - dispatchOnAdClicked
     *   - dispatchOnAdDismissedFullScreenContent
     *   - dispatchOnAdFailedToShowFullScreenContent
     *   - dispatchOnAdImpression
     *   - dispatchOnAdShowedFullScreenContent
     *
     * These are the primary callback methods invoked on the FullScreenContentCallback object added (via
     * invocation of 'setFullScreenContentCallback') for RewardedAd and InterstitialAd objects.
     *
     * @param proxy    This is the object we are proxing - not used.
     * @param method   This is the method to invoke that we are proxing.
     * @param args     These are the arguments to the method, cast as an array of objects.
     * @return         Returns some object as would be returned by the actual method invoked on the proxied object.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        // Dispatch goes by method name only. Parameter counts and types are checked inside each
        // handler.
        final String methodName = method.getName();
        Logger.debug(_tag, "invoke: dispatching " + methodName);

        switch (methodName) {
            case "dispatchOnAdClicked":
                return invokeDispatchOnAdClicked(args);

            case "dispatchOnAdDismissedFullScreenContent":
                return invokeDispatchOnAdDismissedFullScreenContent(args);

            case "dispatchOnAdFailedToShowFullScreenContent":
                return invokeDispatchOnAdFailedToShowFullScreenContent(args);

            case "dispatchOnAdImpression":
                return invokeDispatchOnAdImpression(args);

            case "dispatchOnAdShowedFullScreenContent":
                return invokeDispatchOnAdShowedFullScreenContent(args);

            default:
                // Any other method called on the proxy, such as toString or hashCode, is handed to
                // Refl.invokeObjectMethod and never reaches the listener.
                return Refl.invokeObjectMethod(proxy, method, args);
        }
    }

    /**
     * Set the ad unit group hash.
     *
     * @param adUnitGroupHash This is the hash of the group to which the ad unit being watched belongs.
     */
    public void setAdUnitGroupHash(final long adUnitGroupHash) {
        _adUnitGroupHash = adUnitGroupHash;
    }
}
