// Stand-in for the SDK's native core (the C++ library that BradeRoSdkLib.initialize loads, which
// can't be had here): a Robolectric shadow of BradeRoSdkLib and of GDPRConsent's native
// OnConsentGranted, named in robolectric.properties. Every native call is recorded with its
// arguments; it keeps what the calls need: log lines and level, account, shared-storage values
// and the GH info header.
package com.bradero.ghsdk.stubs;

import com.bradero.ghsdk.BradeRoSdkLib;
import com.bradero.ghsdk.gdpr.GDPRConsent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(BradeRoSdkLib.class)
public class NativeCore {
    private static final List<String> _calls = new ArrayList<>();
    private static final List<JSONObject> _logs = new ArrayList<>();
    private static final Map<String, String> _storage = new HashMap<>();
    private static Map<String, Object> _account = null;
    /** The native side's log level; a run or test sets it. */
    public static int logLevel = 0;
    /** What AppConfigGetGHInfoHeader answers; a run or test sets it. */
    public static String ghInfoHeader = null;

    /** Every native call so far, as "Name(arg, ...)", oldest first (a copy). */
    public static synchronized List<String> calls() {
        return new ArrayList<>(_calls);
    }

    /** Forgets the calls and everything kept (tests call it, e.g. in @Before). */
    public static synchronized void clear() {
        _calls.clear();
        _logs.clear();
        _storage.clear();
        _account = null;
        logLevel = 0;
        ghInfoHeader = null;
    }

    static synchronized void record(String name, Object... args) {
        String list = Arrays.deepToString(args);
        _calls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
    }

    @Implementation
    protected static synchronized boolean AccountClear() {
        record("AccountClear");
        boolean had = _account != null;
        _account = null;
        return had;
    }

    @Implementation
    protected static synchronized Map<String, Object> AccountGet() {
        record("AccountGet");
        return _account == null ? null : new HashMap<>(_account);
    }

    @Implementation
    protected static synchronized boolean AccountSet(String userId, String userName, String authToken) {
        record("AccountSet", userId, userName, authToken);
        _account = new HashMap<>();
        _account.put("id", userId);
        _account.put("accessToken", userName);
        _account.put("refreshToken", authToken);
        return true;
    }

    @Implementation
    protected static void AdMobOnAdClicked(long handle1, long handle2, long handle3, long handle4) {
        record("AdMobOnAdClicked", handle1, handle2, handle3, handle4);
    }

    @Implementation
    protected static void AdMobOnAdDismissedFSContent(long handle1, long handle2, long handle3, long handle4) {
        record("AdMobOnAdDismissedFSContent", handle1, handle2, handle3, handle4);
    }

    @Implementation
    protected static void AdMobOnAdFailedToLoad(long handle1, long handle2, long handle3, int errorCode, String errorMessage) {
        record("AdMobOnAdFailedToLoad", handle1, handle2, handle3, errorCode, errorMessage);
    }

    @Implementation
    protected static void AdMobOnAdFailedToShowFSContent(long handle1, long handle2, long handle3, long handle4) {
        record("AdMobOnAdFailedToShowFSContent", handle1, handle2, handle3, handle4);
    }

    @Implementation
    protected static void AdMobOnAdImpression(long handle1, long handle2, long handle3, long handle4) {
        record("AdMobOnAdImpression", handle1, handle2, handle3, handle4);
    }

    @Implementation
    protected static void AdMobOnAdLoaded(long handle1, long handle2, long handle3) {
        record("AdMobOnAdLoaded", handle1, handle2, handle3);
    }

    @Implementation
    protected static void AdMobOnAdShowedFSContent(long handle1, long handle2, long handle3, long handle4) {
        record("AdMobOnAdShowedFSContent", handle1, handle2, handle3, handle4);
    }

    @Implementation
    protected static void AdMobOnInitialized(long handle1, long handle2, String status) {
        record("AdMobOnInitialized", handle1, handle2, status);
    }

    @Implementation
    protected static void AdMobOnUserEarnedReward(long handle1, long handle2, long handle3, long handle4) {
        record("AdMobOnUserEarnedReward", handle1, handle2, handle3, handle4);
    }

    @Implementation
    protected static synchronized String AppConfigGetGHInfoHeader() {
        record("AppConfigGetGHInfoHeader");
        return ghInfoHeader;
    }

    @Implementation
    protected static void AppEventTrackInitiatedCheckoutEvent(String productId, double price, String currency) {
        record("AppEventTrackInitiatedCheckoutEvent", productId, price, currency);
    }

    @Implementation
    protected static void AppLifecyclePause() {
        record("AppLifecyclePause");
    }

    @Implementation
    protected static void AppLifecycleResume() {
        record("AppLifecycleResume");
    }

    @Implementation
    protected static void AppLifecycleStop() {
        record("AppLifecycleStop");
    }

    @Implementation
    protected static void DevModeEnable() {
        record("DevModeEnable");
    }

    @Implementation
    protected static void DevModeOnGestureRecognized(long handle) {
        record("DevModeOnGestureRecognized", handle);
    }

    @Implementation
    protected static void InAppPurchaseOnProductRestored(long handle1, long handle2, String productId, double price, String currency, String receipt) {
        record("InAppPurchaseOnProductRestored", handle1, handle2, productId, price, currency, receipt);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseFailed(long handle1, long handle2, String productId, double price, String currency, int errorCode) {
        record("InAppPurchaseOnPurchaseFailed", handle1, handle2, productId, price, currency, errorCode);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseStarted(long handle1, long handle2, String productId, double price, String currency) {
        record("InAppPurchaseOnPurchaseStarted", handle1, handle2, productId, price, currency);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseSucceeded(long handle1, long handle2, String productId, double price, String currency, String receipt) {
        record("InAppPurchaseOnPurchaseSucceeded", handle1, handle2, productId, price, currency, receipt);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreCompleted(long handle1, long handle2) {
        record("InAppPurchaseOnRestoreCompleted", handle1, handle2);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreFailed(long handle1, long handle2, int errorCode) {
        record("InAppPurchaseOnRestoreFailed", handle1, handle2, errorCode);
    }

    @Implementation
    protected static void InAppPurchasePurchasedProductCallback(long handle1, long handle2, boolean success, int errorCode, String message) {
        record("InAppPurchasePurchasedProductCallback", handle1, handle2, success, errorCode, message);
    }

    @Implementation
    protected static void JNIOnCompleted(long handle1, long handle2, int status, int errorCode, String result) {
        record("JNIOnCompleted", handle1, handle2, status, errorCode, result);
    }

    @Implementation
    protected static synchronized int LoggerGetLogLevel() {
        record("LoggerGetLogLevel");
        return logLevel;
    }

    /** The kept log lines as a JSON array of {level, tag, message}; a "tag" in the filter keeps that tag's lines only. */
    @Implementation
    protected static synchronized String LoggerGetLogs(String filter) {
        record("LoggerGetLogs", filter);
        String tag = null;
        try {
            tag = new JSONObject(filter).optString("tag", null);
        } catch (JSONException | NullPointerException ignored) {
        }
        JSONArray result = new JSONArray();
        for (JSONObject line : _logs) {
            if (tag == null || tag.equals(line.optString("tag"))) {
                result.put(line);
            }
        }
        return result.toString();
    }

    @Implementation
    protected static synchronized void LoggerLog(int level, String tag, String message) {
        record("LoggerLog", level, tag, message);
        try {
            _logs.add(new JSONObject().put("level", level).put("tag", tag).put("message", message));
        } catch (JSONException ignored) {
        }
    }

    @Implementation
    protected static void ReachabilityUpdateStatus(int status) {
        record("ReachabilityUpdateStatus", status);
    }

    @Implementation
    protected static synchronized String SharedStorageGetJSONObject(String key) {
        record("SharedStorageGetJSONObject", key);
        return _storage.get(key);
    }

    @Implementation
    protected static synchronized void SharedStorageSetJSONObject(String key, String jsonStr) {
        record("SharedStorageSetJSONObject", key, jsonStr);
        _storage.put(key, jsonStr);
    }

    @Implementation
    protected static void UrlCacheManagerClear() {
        record("UrlCacheManagerClear");
    }

    @Implementation
    protected static void WebViewOnClosed(int webViewId, boolean success, int errorCode, String errorMessage, String result, long handle1, long handle2) {
        record("WebViewOnClosed", webViewId, success, errorCode, errorMessage, result, handle1, handle2);
    }

    /** GDPRConsent's native side. */
    @Implements(GDPRConsent.class)
    public static class Consent {
        @Implementation
        protected static void OnConsentGranted() {
            record("OnConsentGranted");
        }
    }
}
