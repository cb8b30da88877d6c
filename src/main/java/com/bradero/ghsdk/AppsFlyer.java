/*
 * Sends attribution and purchase events to the AppsFlyer SDK through reflection. Each public
 * method gets the AppsFlyerLib singleton with getInstance, resolves the method it needs by name
 * and signature, and invokes it, usually with the main activity from Util as the Context. Each
 * method body catches any exception, logs it and swallows it, so a missing method or SDK failure
 * never reaches the caller. Purchase validation is the one asynchronous path: a proxy listener is
 * registered before the first validation, and its callbacks only log the outcome.
 */
package com.bradero.ghsdk;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps AppsFlyer API calls through reflection.
 */
class AppsFlyer {

    /**
     * Backs the dynamic proxy that stands in for the validator listener. It matches callbacks by
     * method name only and returns null from every call, so the outcome goes no further than the
     * log.
     */
    private static class AppsFlyerInAppPurchaseValidatorListenerWrapper implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("onValidateInApp")) {
                Logger.info(_tag, "validateAndTrackInAppPurchase succeeded");
            } else if (method.getName().equals("onValidateInAppFailure")) {
                String errorMessage = "";
                // The failure text is taken from the first argument only when that argument is a
                // String; otherwise the warning carries an empty message.
                if (args != null && args[0] != null && args[0] instanceof String) {
                    errorMessage = (String) args[0];
                }
                Logger.warn(_tag, "validateAndTrackInAppPurchase error: " + errorMessage);
            }
            return null;
        }
    }

    private final static String _tag = "appsflyer";
    private final static String _className = "com.appsflyer.AppsFlyerLib";

    /**
     * Set only after registration succeeds, so a failed attempt is retried on the next validation
     * call.
     */
    private static boolean _listenerRegistered = false;

    private static void _registerValidationListener() {
        if (_listenerRegistered)
            return;

        try {
            Method afInstanceMethod = AppsFlyerLib.class.getMethod("getInstance");
            Object afInstance = afInstanceMethod.invoke(null);

            Method afRegisterListener = AppsFlyerLib.class.getMethod("registerValidatorListener", Context.class, AppsFlyerInAppPurchaseValidatorListener.class);
            // Builds a runtime implementation of the listener interface with that interface's
            // class loader. Every listener callback is routed to the wrapper's invoke.
            Object listener = Proxy.newProxyInstance(
                    AppsFlyerInAppPurchaseValidatorListener.class.getClassLoader(),
                    new Class[]{AppsFlyerInAppPurchaseValidatorListener.class},
                    new AppsFlyerInAppPurchaseValidatorListenerWrapper());
            // The listener is bound to the main activity current at first registration, not to the
            // context later passed to validation.
            afRegisterListener.invoke(afInstance, Util.getMainActivity(), listener);
            _listenerRegistered = true;
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }
    }

    /**
     * Returns only the dotted numeric part of the SDK's version string. The pattern needs a run of
     * digits followed by at least one ".digits" group, and find() takes the first such run. If
     * there is none, or anything throws, the result is an empty string.
     */
    public static String getSdkVersion() {
        try {
            Object afInstanceMethod = AppsFlyerLib.class.getMethod("getInstance").invoke(null);
            Method afGetSDKVersion = AppsFlyerLib.class.getMethod("getSdkVersion");
            String afStringVersion = (String) afGetSDKVersion.invoke(afInstanceMethod);

            Pattern pattern = Pattern.compile("\\d+(\\.\\d+)+", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(afStringVersion);

            if (matcher.find())
                return matcher.group();
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }
        return "";
    }

    /**
     * Logs a backend failure as the custom event ghsdk_backend_error, with the six arguments under
     * fixed snake_case keys. The int and long values go into the map boxed, not as strings.
     * Nothing happens when getInstance returns null. The summary line is logged only after the
     * event call returns without throwing.
     */
    public static void trackBackendError(
            String module,
            String url,
            String lastError,
            int last_http_code,
            int next_retry_number,
            long next_retry_wait_ms) {
        try {
            Method afGetInstance = AppsFlyerLib.class.getMethod("getInstance");
            Object afInstance = afGetInstance.invoke(null);

            if (afInstance != null) {
                Method afLogEvent = AppsFlyerLib.class.getMethod("logEvent", Context.class, String.class, Map.class);
                Map<String, Object> data = new HashMap<>();
                data.put("module", module);
                data.put("url", url);
                data.put("last_error", lastError);
                data.put("last_http_code", last_http_code);
                data.put("next_retry_number", next_retry_number);
                data.put("next_retry_wait_ms", next_retry_wait_ms);
                afLogEvent.invoke(afInstance, Util.getMainActivity(), "ghsdk_backend_error", data);

                String logMessage = "trackBackendError method invoked: module=" + module + ", url=" + url +
                        ", last_error=" + lastError + ", last_http_code=" + Integer.toString(last_http_code) +
                        ", next_retry_number=" + Integer.toString(next_retry_number) + ", next_retry_wait_ms=" +
                        Long.toString(next_retry_wait_ms);
                Logger.info(_tag, logMessage);
            }
        }  catch (Exception ex) {
            Logger.error(_tag, ex);
        }
    }

    /**
     * Forwards the event name and map unchanged, and logs them only after the call returns.
     */
    public static void trackEvent(String event, Map<String, Object> data) {
        try {
            Object afInstanceMethod = AppsFlyerLib.class.getMethod("getInstance").invoke(null);
            Method afLogEvent = AppsFlyerLib.class.getMethod("logEvent", Context.class, String.class, Map.class);
            if (afLogEvent != null) {
                afLogEvent.invoke(afInstanceMethod, Util.getMainActivity(), event, data);
                Logger.info(_tag, "trackEvent: " + event + " - data: " + data);
            }
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }
    }

    public static void trackInitiatedCheckout(String productId, double price, String currency) {
        try {
            Method afGetInstance = AppsFlyerLib.class.getMethod("getInstance");
            Object afInstance = afGetInstance.invoke(null);

            // Event and parameter names are read at runtime from the SDK's public static constant
            // fields, so the map keys are the SDK's own constants. Passing null to get() works
            // because these fields are static.
            Field afINITIATED_CHECKOUT = AFInAppEventType.class.getField("INITIATED_CHECKOUT");

            Field afContentIdName = AFInAppEventParameterName.class.getField("CONTENT_ID");
            Field afPriceName = AFInAppEventParameterName.class.getField("PRICE");
            Field afCurrencyName = AFInAppEventParameterName.class.getField("CURRENCY");

            Method afLogEvent = AppsFlyerLib.class.getMethod("logEvent", Context.class, String.class, Map.class);

            if (afLogEvent != null && afINITIATED_CHECKOUT != null && afContentIdName != null) {
                Map<String, Object> data = new HashMap<>();
                data.put((String)afContentIdName.get(null), productId);
                data.put((String)afPriceName.get(null), price);
                data.put((String)afCurrencyName.get(null), currency);
                afLogEvent.invoke(afInstance, Util.getMainActivity(), (String)afINITIATED_CHECKOUT.get(null), data);

                // The price is narrowed to float for this log line only; the event map keeps the
                // full double.
                String logMessage = "trackInitiatedCheckout method invoked: product=" + productId + ", price=" + Float.toString((float)price) + ", currency=" + currency;
                Logger.info(_tag, logMessage);
            }
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }
    }

    /**
     * Logs a purchase event keyed by the SDK's constants. The receipt string is sent under the
     * CONTENT_TYPE parameter and revenue stays a double. Unlike the other tracking methods, no
     * success line is logged.
     */
    public static void trackPurchase(String productId, double revenue, String currency, String receipt) {
        try {
            Method afGetInstance = AppsFlyerLib.class.getMethod("getInstance");
            Object afInstance = afGetInstance.invoke(null);

            Field afEventName = AFInAppEventType.class.getField("PURCHASE");

            Field afContentIdName = AFInAppEventParameterName.class.getField("CONTENT_ID");
            Field afRevenueName = AFInAppEventParameterName.class.getField("REVENUE");
            Field afContentTypeName = AFInAppEventParameterName.class.getField("CONTENT_TYPE");
            Field afCurrencyName = AFInAppEventParameterName.class.getField("CURRENCY");

            Method afLogEvent = AppsFlyerLib.class.getMethod("logEvent", Context.class, String.class, Map.class);

            if (afLogEvent != null && afEventName != null && afContentIdName != null && afRevenueName != null &&
                    afContentTypeName != null && afCurrencyName != null) {
                Map<String, Object> data = new HashMap<>();
                data.put((String)afContentIdName.get(null), productId);
                data.put((String)afRevenueName.get(null), revenue);
                data.put((String)afCurrencyName.get(null), currency);
                data.put((String)afContentTypeName.get(null), receipt);

                afLogEvent.invoke(afInstance, Util.getMainActivity(), (String)afEventName.get(null), data);
            }
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }
    }

    /**
     * Registers the validation listener first so the wrapper logs the asynchronous result. Unlike
     * the other methods, this one uses the context passed in rather than the main activity, and it
     * passes null for the trailing Map argument.
     */
    public static void validateAndTrackInAppPurchase(Context context, final String publicKey, final String signature, final String purchaseData, final String price, final String currency) {
        _registerValidationListener();

        try {
            Method afGetInstance = AppsFlyerLib.class.getMethod("getInstance");
            Object afInstance = afGetInstance.invoke(null);

            Method afValidateAndLogInAppPurchase = AppsFlyerLib.class.getMethod("validateAndLogInAppPurchase", new Class[]{Context.class, String.class, String.class, String.class, String.class, String.class, Map.class});
            afValidateAndLogInAppPurchase.invoke(afInstance, context, publicKey, signature, purchaseData, price, currency, null);

            String logMessage = "validateAndTrackInAppPurchase method invoked: " + "purchaseData=" + purchaseData + ", signature=" + signature + ", price=" + price + ", currency=" + currency;
            Logger.info(_tag, logMessage);
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }
    }
}
