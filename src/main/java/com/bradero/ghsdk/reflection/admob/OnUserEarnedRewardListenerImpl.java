package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * This class implements the OnUserEarnedRewardListener interface using the invocation handler dymanic proxy
 * pattern for calling the methods on a proxied object. The OnUserEarnedRewardListener is an object that is
 * passedd to RewardedAd objects to know when a reward has been earned by the user.
 */
public class OnUserEarnedRewardListenerImpl implements InvocationHandler {
    private final long _adUnitHash;
    /**
     * Fixed at construction. Unlike the full-screen callback, there is no unset state and no
     * fallback to 0.
     */
    private final long _adUnitGroupHash;
    private final IAdMobListener _listener;
    private static final String _tag = "on-user-earned-reward-listener-impl";

    /**
     * Constructor.
     *
     * @param adUnitHash      This is the hash of the ad unit (an int, but needs to be a long to convert it to an unsigned int).
     * @param adUnitGroupHash This is the hash of the group to which the ad unit belongs.
     * @param listener        This is the listener object (that listens to ad events).
     */
    public OnUserEarnedRewardListenerImpl(final long adUnitHash, final long adUnitGroupHash, final IAdMobListener listener) {
        _adUnitHash = adUnitHash;
        _adUnitGroupHash = adUnitGroupHash;
        _listener = listener;
    }

    /**
     * OnUserEarnedRewardListener().onUserEarnedReward is invoked when the user finished watching a rewarded video.
     *
     * @param args These are the arguments with which the above method was invoked.
     * @return Returns null.
     */
    private Object invokeOnUserEarnedReward(final Object[] args) {
        Logger.debug(_tag, "invokeOnUserEarnedReward: called");

        try {
            final Class<?> classRewardItem = Refl.getClass("com.google.android.gms.ads.rewarded.RewardItem");

            // Exactly one RewardItem argument is required. Anything else is logged, and the reward
            // is not reported to the listener.
            if ((args == null) || (args.length != 1) || !classRewardItem.isInstance(args[0])) {
                Logger.error(_tag, "invokeOnUserEarnedReward: unexpected arguments");
                return null;
            }

             final Object rewardItem = args[0]; // Really a com.google.android.gms.ads.rewarded.RewardItem

            //  Get the reward info for logging.
            final Method getAmount = Refl.getMethod(classRewardItem, "getAmount");
            final Method getType = Refl.getMethod(classRewardItem, "getType");
            // The amount and type are only logged. An exception from either reflective call lands
            // in the catch below, and the listener is then not told of the reward.
            Logger.debug(_tag, "The user earned the reward (amount: " +  getAmount.invoke(rewardItem, (Object[])null) +
                    "; type: " +  getType.invoke(rewardItem, (Object[])null) + ").");

            _listener.onUserEarnedReward(_adUnitHash, _adUnitGroupHash);

            return null;

        } catch (Exception e) {
            Logger.error(_tag, "invokeOnUserEarnedReward: exception caught");
            Refl.LogException(e);
            return null;
        }
    }

    /**
     * Implementation of the `invoke` method. For this invocation handler, the method to react to on the proxied
     * object will be OnUserEarnedRewardListener.onUserEarnedReward. This is the primary callback method invoked on the
     * OnUserEarnedRewardListener object added when calling the `show` method for a RewardedAd object.
     *
     * @param proxy  This is the object we are proxing - not used.
     * @param method This is the method to invoke that we are proxing.
     * @param args   These are the arguments to the method, cast as an array of objects.
     * @return Returns null for onUserEarnedReward, otherwise the result of the invoked object method.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String methodName = method.getName();
        Logger.debug(_tag, "invoke: dispatching " + methodName);

        // Matched by name only. Any other method, such as toString or hashCode, is handed to
        // Refl.invokeObjectMethod.
        if (methodName.equals("onUserEarnedReward")) {
            return invokeOnUserEarnedReward(args);
        } else {
            return Refl.invokeObjectMethod(proxy, method, args);
        }
    }
}
