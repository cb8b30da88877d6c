/*
 * Static helpers that the SDK uses for device, app, locale, store and GH-app details, for base64
 * decoding, stream reading and HTTP requests. The shared state is _mainActivity, which is set
 * through setMainActivity, and _isGHApp, which is set by checkIsGHApp. Helpers that need the
 * activity return "" or false while it is null, and other classes read it through getMainActivity.
 * sendHttpRequest maps an int method code through Types.HTTPMethod and configures and sends an
 * HttpURLConnection. It then reads the body, or the error body, with readConnectionData and
 * returns an HttpResponse. Each request is tagged in the logs with an id that comes from a counter
 * guarded by _mutex.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Util
{
    // ----------------------------------------------
    // CONSTANTS
    // ----------------------------------------------

    private static final String _tag = "util-java";

    /**
     * Package name of the GH app: it is compared in checkIsGHApp, used to find its launch intent
     * and used to build SharedStorage's provider authority.
     */
    public static final String GH_APP_ID = "com.bradero.gca";

    /**
     * Only these characters pass decodeBase64's check; whitespace, line breaks and the URL-safe
     * '-' and '_' are all rejected.
     */
    private static final String _base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    // ----------------------------------------------
    // STATIC ATTRIBUTES
    // ----------------------------------------------

    private static boolean _isGHApp;

    /**
     * Stays null until setMainActivity is called, and then holds whatever was last set, null
     * included.
     */
    private static Activity _mainActivity = null;

    /**
     * Guards _count so that concurrent requests each take a distinct id.
     */
    private static final Object _mutex = new Object();

    /**
     * Starts at 0, so the first request is logged as 0, the next as 1, and so on.
     */
    private static long _count;

    // ----------------------------------------------
    // METHODS
    // ----------------------------------------------

    public static void checkIsGHApp(final Context context) {
        // Exact match only, so a package name with any suffix does not count as the GH app.
        _isGHApp = context.getPackageName().equals(GH_APP_ID);

        if (_isGHApp)
            EarlyLogger.debug(_tag, "checkIsGHApp: this app is the GH app");
    }

    public static String convertStreamToString(final InputStream is)
    {
        final java.util.Scanner s = new java.util.Scanner(is);
        // "\A" matches only at the start of input, so the single token is the whole stream; an
        // empty stream gives "" instead of throwing.
        s.useDelimiter("\\A");
        final String result = s.hasNext() ? s.next() : "";
        // Closing the Scanner also closes the stream passed in.
        s.close();
        return result;
    }

    public static String decodeBase64(final String base64) {
        try {
            // Any character outside the alphabet, for example a newline in wrapped base64, makes
            // the method return "" before decoding; a null argument throws here and is caught
            // below, which also gives "".
            for (int i = 0; i < base64.length(); ++i) {
                final char character = base64.charAt(i);
                if (_base64Alphabet.indexOf(character) == -1) {
                    Logger.error(_tag, "decodeBase64: invalid character '" + character + "' character found at position " + i);
                    return "";
                }
            }

            final byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // A decoder from newDecoder reports malformed UTF-8 by throwing, so invalid byte
            // sequences give "" rather than replacement characters.
            final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            final CharBuffer result = decoder.decode(ByteBuffer.wrap(data));
            return result.toString();
        } catch (final Exception exception) {
            Logger.error(_tag, "decodeBase64: exception caught");
            Logger.error(_tag, exception);
            return "";
        }
    }

    // ----------------------------------------------
    // SDK INFORMATION
    // ----------------------------------------------

    public static String getBradeRoSdkVersion() {
        return "6.0.8";
    }

    // ----------------------------------------------
    // PLATFORM
    // ----------------------------------------------

    public static String getPlatform() {
        return Platform.getPlatform();
    }

    // ----------------------------------------------
    // DEVICE INFORMATION
    // ----------------------------------------------

    public static String getApiLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceId() {
        // ANDROID_ID from the secure settings, or "" before an activity is set.
        return _mainActivity != null ? Settings.Secure.getString(_mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID) : "";
    }

    // ----------------------------------------------
    // APPLICATION INFORMATION
    // ----------------------------------------------

    public static String getAppVersion() {
        try {
            if (_mainActivity != null) {
                // versionName can itself be null, and it is returned as is.
                PackageInfo pInfo = _mainActivity.getApplicationContext().getPackageManager().getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);
                if (pInfo != null) return pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        return "";
    }

    public static String getAppBuildNumber() {
        try {
            if (_mainActivity != null) {
                PackageInfo pInfo = _mainActivity.getApplicationContext().getPackageManager().getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);
                // The integer versionCode is turned into text, for example 42 becomes "42".
                if (pInfo != null) return String.valueOf(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        return "";
    }

    public static String getAppId() {
        return _mainActivity != null ? _mainActivity.getApplicationContext().getPackageName() : "";
    }

    // ----------------------------------------------
    // ADVERTISING
    // ----------------------------------------------

    public static String getAdId() {
        return Platform.getAdId();
    }

    public static String getAppSetId() {
        return Platform.getAppSetId();
    }

    // ----------------------------------------------
    // LOCALE
    // ----------------------------------------------

    public static String getCurrentCountryCode() {
        // For example a locale with country "US" gives "us"; a locale without a country gives "".
        return Locale.getDefault().getCountry().toLowerCase();
    }

    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    public static String getCurrentCurrency() {
        // Currency.getInstance throws IllegalArgumentException when the default locale has no
        // supported country, for example a locale with only a language.
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    // ----------------------------------------------
    // ACTIVITY
    // ----------------------------------------------

    public static Activity getMainActivity() {
        return _mainActivity;
    }

    public static void setMainActivity(final Activity activity) {
        _mainActivity = activity;
    }

    // ----------------------------------------------
    // BROWSER
    // ----------------------------------------------

    public static boolean openUrl(String url) {
        if (_mainActivity == null) return false;

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            // If no app can handle the URL, startActivity throws, and the method logs the error
            // and returns false.
            _mainActivity.startActivity(browserIntent);
        } catch (Exception e) {
            Logger.error(_tag, e);
            return false;
        }

        return true;
    }

    // ----------------------------------------------
    // STORE
    // ----------------------------------------------

    /**
     * @brief Shows the app with the given appId in the store.
     * @param appId appId to look for in game store.
     */
    public static void showAppInStore(final String appId) {
        Platform.showAppInStore(appId);
    }

    // ----------------------------------------------
    // GH APP
    // ----------------------------------------------

    public static boolean isGHApp() { return _isGHApp; }

    public static boolean openGHApp() {
        if (_mainActivity == null) return false;

        // Null when the GH app is not installed or has no launcher entry, and the method then
        // returns false.
        Intent launchIntent = _mainActivity.getPackageManager().getLaunchIntentForPackage(GH_APP_ID);
        if (launchIntent != null) {
            try {
                // Needed if the activity's context is ever used without a task; it makes the GH
                // app open in its own task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _mainActivity.startActivity(launchIntent);
                return true;
            } catch (Exception e) {
                Logger.error(_tag, "openGHApp: exception caught");
                Logger.error(_tag, e);
            }
        }

        return false;
    }

    /**
     * getInputStream throws for error statuses such as 404, so the error stream is read instead;
     * readStreamData catches its own failures, so these handlers catch only the stream getters.
     */
    public static byte[] readConnectionData(HttpURLConnection connection) {
        byte [] data = null;

        try {
            data = readStreamData(connection.getInputStream());
        } catch (Exception ignore) {
            try {
                // getErrorStream can return null; readStreamData then fails on read and returns
                // null, so the result is null.
                data = readStreamData(connection.getErrorStream());
            } catch (Exception ignore2) {}
        }

        return data;
    }

    /**
     * Reads the stream to its end in 16 KB chunks and does not close it; any failure returns null
     * and drops bytes already read.
     */
    public static byte[] readStreamData(InputStream in) {
        try {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int read;

            while ((read = in.read(data, 0, data.length)) != -1) {
                temp.write(data, 0, read);
            }

            temp.flush();
            return temp.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * method is a Types.HTTPMethod code and headers is a JSON object string of extra header names
     * and values. It returns null for an unknown method. On any exception it returns a response
     * with null headers and body and the status code reached so far, which is 0 if the failure
     * came before a response.
     */
    public static HttpResponse sendHttpRequest(final String urlString, final String data, final int method, final String headers, final long timeoutInMs)
    {
        // For example 1 maps to Post, while 0 or 9 map to Unknown and the method returns null
        // before any id is used.
        final Types.HTTPMethod internalMethod = Types.HTTPMethod.fromInt(method);
        int responseCode = 0;
        final String logName;

        switch (internalMethod) {
            case Post:
                logName = "HTTP POST request";
                break;
            case Get:
                logName = "HTTP GET request";
                break;
            case Head:
                logName = "HTTP HEAD request";
                break;
            case Put:
                logName = "HTTP PUT request";
                break;
            case Unknown:
            default:
                return null;
        }

        long requestId;

        synchronized (_mutex) {
            requestId = _count;
            ++_count;
        }

        try {
            final URL url = new URL(urlString);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // A negative timeout keeps the connection's default. It bounds both connecting and
            // reading.
            if (timeoutInMs >= 0) {
                // The cast wraps values above Integer.MAX_VALUE, for example 3,000,000,000 becomes
                // negative. The setter then throws, and the request fails with status 0. A value
                // of 0 means no timeout.
                urlConnection.setConnectTimeout((int)timeoutInMs);
                urlConnection.setReadTimeout((int)timeoutInMs);
            }

            // These are set before the custom headers, so a Content-Type or Accept entry in
            // headers replaces them.
            if (internalMethod == Types.HTTPMethod.Post || internalMethod == Types.HTTPMethod.Put) {
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
            }

            // headers must be non-null, since a null string throws here and ends the request with
            // status 0; malformed JSON is only logged, and the request goes on without custom
            // headers.
            if (!headers.isEmpty()) {
                try {
                    final JSONObject headersObject = new JSONObject(headers);
                    final Iterator<String> keys = headersObject.keys();
                    while (keys.hasNext()) {
                        final String header = keys.next();
                        urlConnection.setRequestProperty(header, headersObject.getString(header));
                    }
                } catch (final JSONException exception) {
                    Logger.error("http-request", exception);
                }
            }

            switch (internalMethod) {
                case Post:
                case Put: {
                    Logger.info("http-request", logName + " (" + requestId + "): url=" + urlString + ", data=" + data);
                    // Output must be enabled before connect; a null data string throws on getBytes
                    // and ends in the outer catch.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod(internalMethod == Types.HTTPMethod.Post ? "POST" : "PUT");
                    urlConnection.connect();
                    final DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    // Sent as UTF-8, the charset named in the default Content-Type.
                    outputStream.write(data.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                    break;
                }
                // HEAD falls through to GET's logging; for GET the request method is left at the
                // connection's default.
                case Head:
                    urlConnection.setRequestMethod("HEAD");
                case Get:
                    Logger.info("http-request", logName + " (" + requestId + "): " + urlString);
                    break;
            }

            // For GET and HEAD this call is what actually sends the request.
            responseCode = urlConnection.getResponseCode();
            // Holds the body for a success status and the error body otherwise, or null when
            // neither can be read.
            final byte[] responseData = readConnectionData(urlConnection);
            final String loggerMessage = logName + " (" + requestId + ") sent correctly (status=" + responseCode + ", response=";
            if (responseData != null) {
                final String contentType = urlConnection.getContentType();
                // Bodies whose type contains "text" or "json" are logged as UTF-8 text; everything
                // else, or a missing type, goes through Logger.binaryToString.
                if (contentType != null && (contentType.contains("text") || contentType.contains("json"))) {
                    Logger.debug("http-request", loggerMessage + (new String(responseData, "UTF-8")) + ")");
                } else {
                    Logger.debug("http-request", loggerMessage + Logger.binaryToString(responseData) + ")");
                }
            } else {
                Logger.debug("http-request", loggerMessage + ")");
            }
            // The header map from HttpURLConnection includes the status line under a null key.
            return new HttpResponse(responseCode, urlConnection.getHeaderFields(), responseData);
        } catch (Exception exception) {
            Logger.error("http-request", logName + " error (" + requestId + "): " + exception.getMessage());
        }

        // Reached only after an exception, so headers and body are always null here.
        return new HttpResponse(responseCode, null, null);
    }
}
