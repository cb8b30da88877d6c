/*
 * Acts as the handler of a dynamic proxy. invoke sends onInitializationComplete to a check of its
 * argument against the InitializationStatus class found by name, which then calls
 * IAdMobListener.onInitialized. Any other proxied method, for example the Object methods a proxy
 * also routes here, goes to Refl.invokeObjectMethod. Bad arguments or an exception are logged and
 * end with null and no listener call.
 */
package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Invocation handler behind the proxy of AdMob's OnInitializationCompleteListener, handed to
 * MobileAds.initialize. A completed initialization reaches the listener with an empty error.
 */
public class OnInitializationCompleteListenerImpl implements InvocationHandler {
    private final IAdMobListener _listener;
    private static final String _tag = "on-initialization-complete-listener-impl";

    public OnInitializationCompleteListenerImpl(final IAdMobListener listener) {
        _listener = listener;
    }

    private Object invokeOnInitializationComplete(final Object[] args) {
        Logger.debug(_tag, "invokeOnInitializationComplete: called");
        try {
            // Found by name on each call instead of being linked at compile time; any lookup
            // failure ends in the catch below.
            final Class<?> classInitializationStatus = Refl.getClass(Refl.INIT_PKG + ".InitializationStatus");

            // Exactly one InitializationStatus argument is required, as in the other handlers.
            if ((args == null) || (args.length != 1) || !classInitializationStatus.isInstance(args[0])) {
                Logger.error(_tag, "invokeOnInitializationComplete: unexpected arguments");
                return null;
            }

            // The status object is not read: any well-formed call is reported as a completed
            // initialization.
            _listener.onInitialized("");

            return null;
        } catch (Exception e) {
            Logger.error(_tag, "invokeOnInitializationComplete: exception caught");
            Refl.LogException(e);
            return null;
        }
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String methodName = method.getName();
        Logger.debug(_tag, "invoke: dispatching " + methodName);

        if (methodName.equals("onInitializationComplete")) {
            return invokeOnInitializationComplete(args);
        } else {
            return Refl.invokeObjectMethod(proxy, method, args);
        }
    }
}
