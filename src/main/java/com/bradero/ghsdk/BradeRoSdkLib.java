/*
 * Loads the native library at startup, records whether loading worked and declares the JNI methods
 * that the rest of the SDK calls into native code. initialize tries System.loadLibrary first, then
 * System.load with a full path under the app's native library directory; either success sets the
 * shared flag. The content provider reads that flag through isNativeLibLoaded before any storage
 * access. The native methods can only be called after a successful load.
 */
package com.bradero.ghsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Map;

/**
 * The BradeRoSdkLib class in Android contains all the native methods and loads the native library.
 */
public class BradeRoSdkLib {
    private static final String _tag = "bradero-sdk-lib";
    /**
     * Starts false and is only ever set to true, by a successful load in initialize.
     */
    private static boolean _nativeLibLoaded = false;

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    static void initialize(Context context) {
        EarlyLogger.debug(_tag, "initialize: called");

        // System.loadLibrary maps this name to the platform file name, libgamehousesdk.so on
        // Android.
        String libName = "gamehousesdk";

        try {
            EarlyLogger.debug(_tag, "initialize: calling System.loadLibrary() with libName = " + libName);

            // Throwable is caught because a failed load raises UnsatisfiedLinkError, which is an
            // Error and not an Exception.
            System.loadLibrary(libName);
            _nativeLibLoaded = true;
        } catch (Throwable throwable1) {
            EarlyLogger.debug(_tag, "initialize: throwable caught after calling System.loadLibrary(): " + throwable1);

            // Fall back to loading the library from the app's native library directory.
            try {
                ApplicationInfo info = context.getApplicationInfo();
                // Builds the same file name by hand, for example
                // "<nativeLibraryDir>/libgamehousesdk.so", for loading by absolute path.
                String libPath = info.nativeLibraryDir + "/lib" + libName + ".so";

                EarlyLogger.debug(_tag, "initialize: calling System.load() with libPath = " + libPath);

                System.load(libPath);
                _nativeLibLoaded = true;
            } catch (Throwable throwable2) {
                // When both attempts fail nothing is thrown and the flag stays false, so callers
                // must check isNativeLibLoaded.
                EarlyLogger.debug(_tag, "initialize: throwable caught after calling System.load(): " + throwable2);
            }
        }
    }

    public static boolean isNativeLibLoaded() {
        return _nativeLibLoaded;
    }

    /**
     * Calling any native method below before the library has loaded throws UnsatisfiedLinkError.
     */
    public static native boolean AccountClear();

    public static native Map<String, Object> AccountGet();

    public static native boolean AccountSet(String userId, String userName, String authToken);

    /**
     * The handle values are plain longs passed through unchanged to native code.
     */
    public static native void AdMobOnAdClicked(long handle1, long handle2, long handle3, long handle4);

    public static native void AdMobOnAdDismissedFSContent(long handle1, long handle2, long handle3, long handle4);

    public static native void AdMobOnAdFailedToLoad(long handle1, long handle2, long handle3, int errorCode, String errorMessage);

    public static native void AdMobOnAdFailedToShowFSContent(long handle1, long handle2, long handle3, long handle4);

    public static native void AdMobOnAdImpression(long handle1, long handle2, long handle3, long handle4);

    public static native void AdMobOnAdLoaded(long handle1, long handle2, long handle3);

    public static native void AdMobOnAdShowedFSContent(long handle1, long handle2, long handle3, long handle4);

    public static native void AdMobOnInitialized(long handle1, long handle2, String status);

    public static native void AdMobOnUserEarnedReward(long handle1, long handle2, long handle3, long handle4);

    public static native String AppConfigGetGHInfoHeader();

    public static native void AppEventTrackInitiatedCheckoutEvent(String productId, double price, String currency);

    public static native void AppLifecyclePause();

    public static native void AppLifecycleResume();

    public static native void AppLifecycleStop();

    public static native void DevModeEnable();

    public static native void DevModeOnGestureRecognized(long handle);

    public static native void InAppPurchaseOnProductRestored(long handle1, long handle2, String productId, double price, String currency, String receipt);

    public static native void InAppPurchaseOnPurchaseFailed(long handle1, long handle2, String productId, double price, String currency, int errorCode);

    public static native void InAppPurchaseOnPurchaseStarted(long handle1, long handle2, String productId, double price, String currency);

    public static native void InAppPurchaseOnPurchaseSucceeded(long handle1, long handle2, String productId, double price, String currency, String receipt);

    public static native void InAppPurchaseOnRestoreCompleted(long handle1, long handle2);

    public static native void InAppPurchaseOnRestoreFailed(long handle1, long handle2, int errorCode);

    public static native void InAppPurchasePurchasedProductCallback(long handle1, long handle2, boolean success, int errorCode, String message);

    public static native void JNIOnCompleted(long handle1, long handle2, int status, int errorCode, String result);

    public static native int LoggerGetLogLevel();

    public static native String LoggerGetLogs(String filter);

    public static native void LoggerLog(int level, String tag, String message);

    public static native void ReachabilityUpdateStatus(int status);

    public static native String SharedStorageGetJSONObject(String key);

    public static native void SharedStorageSetJSONObject(String key, String jsonStr);

    public static native void UrlCacheManagerClear();

    /**
     * Unlike the other callbacks, this one takes its two handle values last, after the result
     * fields.
     */
    public static native void WebViewOnClosed(int webViewId, boolean success, int errorCode, String errorMessage, String result, long handle1, long handle2);
}
