/*
 * Shows web content in an Android WebView laid over the current activity and reports how the user
 * left it. The public calls (navigate, clear, close, dispatchCallback) can come from any thread;
 * they post messages to a Handler on the main looper, which builds the views, loads a URL or
 * inline HTML, swaps a spinner overlay for the web view once the page finishes, and on CLOSE
 * removes the views and calls the CompletionEvent. A WebViewClient answers requests to the SDK's
 * local host with developer commands and can serve other URLs from a file cache that native code
 * syncs. When JS injection is on, a JavaScript API is evaluated into each page; its calls reach
 * GhSdkJsInterface, which answers through window.bradero._internal.dispatch with the callback id
 * it was given. The cache map and path are guarded by _mutex, while _url and _webViewDisplayed are
 * guarded by _mutexView.
 */
package com.bradero.ghsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bradero.ghsdk.reflection.ump.UMP;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint warning suppressed because _initLayout turns JavaScript on for every web view this class
 * builds.
 */
@SuppressLint("SetJavaScriptEnabled")
class WebViewController
{
  private static final String _tag = "web-view-controller-java";

  /**
   * Status values passed to CompletionEvent.onFinished; kSucceeded also forces canProceed to true
   * in _setUnlockConfiguration, whatever the blocked flag is.
   */
  public static final int kSucceeded = 0;
  public static final int kCancelled = 1;
  public static final int kFailed = 2;

  /**
   * Message codes for the main-looper Handler built in the constructor; each value selects one
   * case of its handleMessage switch.
   */
  private final static int CREATE_WEBVIEW = 1;
  private final static int NAVIGATE       = 2;
  private final static int CLOSE          = 3;
  private final static int CHANGE_CLOSE_BUTTON  = 4;   // ["show"]
  private final static int LOAD_DATA      = 5;   // ["<html>...</html>"]
  private final static int HIDE_SPINNER   = 6;   // Hide the activity spinner
  /**
   * Posted 6000 ms after the first navigation of an unblocked page; onPageFinished and CLOSE
   * remove it, so it only fires when the page is slow to finish.
   */
  private final static int SHOW_CLOSE_BUTTON   = 7;

  // JavaScript API injected into every page when JS injection is enabled
  private final static String _GH_SDK_JS_INTERFACE_SCRIPT =
       "if (!window.bradero)"
  +  "  window.bradero = {};"
  + "bradero.jsApiVersion = '1.0';"
  + "bradero.getProductInfo = function(productId, callback) {"
  + "  if (!productId || !callback)"
  + "    throw bradero.error('bradero.getProductInfo requires a product id and a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._getProductInfo("
  + "      JSON.stringify({callbackId : callbackId, payload : {productId : productId}}));"
  + "  return true;"
  + "};"
  + "bradero.purchase = function(productId, callback) {"
  + "  if (!productId || !callback)"
  + "    throw bradero.error('bradero.purchase requires a product id and a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._purchase(JSON.stringify({callbackId : callbackId, payload : {productId : productId}}));"
  + "};"
  + "bradero.isPrivacyOptionsFormRequired = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.isPrivacyOptionsFormRequired requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._isPrivacyOptionsFormRequired(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero.showPrivacyOptionsForm = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.showPrivacyOptionsForm requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._showPrivacyOptionsForm(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero.getConsentData = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.getConsentData requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._getConsentData(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero.setAccount = function(account, callback) {"
  + "  if (!account || !callback)"
  + "    throw bradero.error('bradero.setAccount requires a account and a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._setAccount("
  + "      JSON.stringify({callbackId : callbackId, payload : {account : JSON.parse(account)}}));"
  + "};"
  + "bradero.getAccount = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.getAccount requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._getAccount(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero.clearAccount = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.clearAccount requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._clearAccount(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero.getGHInfoHeaderData = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.getGHInfoHeaderData requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._getGHInfoHeaderData(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero.getCheckpointContext = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.getCheckpointContext requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._getCheckpointContext(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero.getActionData = function(callback) {"
  + "  if (!callback)"
  + "    throw bradero.error('bradero.getActionData requires a callback.');"
  + "  let callbackId = this._internal.registerCallback(callback);"
  + "  bradero._getActionData(JSON.stringify({callbackId : callbackId, payload : {}}));"
  + "};"
  + "bradero._internal = {"
  + "  nextCallbackId : 0,"
  + "  callbackDict : {},"
  + "  registerCallback : function(callback) {"
  + "    this.callbackDict[this.nextCallbackId] = callback;"
  + "    return this.nextCallbackId++;"
  + "  },"
  + "  dispatch : function(callbackId, params) {"
  + "    let callback = this.callbackDict[callbackId];"
  + "    if (callback) {"
  + "      delete this.callbackDict[callbackId];"
  + "      callback(...params);"
  + "    }"
  + "  }"
  + "};";

  // This _cacheData map is read every time a web request goes through
  // shouldInterceptRequest, the access is synchronized with _mutex.
  private static Map<String, JSONObject> _cacheData = new HashMap<>();

  // Directory holding the cached files listed in _cacheData.
  // It is set/read synchronized with _mutex.
  private static String _cachePath = null;

  // To synchronize access to _cacheData and _cachePath
  private static final Object _mutex = new Object();

  /**
   * Guards _url and _webViewDisplayed across _loadData, _navigate and the HIDE_SPINNER and CLOSE
   * cases; it is separate from _mutex, which covers the cache and _closeButtonChangedByJs.
   */
  private static final Object _mutexView = new Object();

  private Activity                       _activity            = null;
  /**
   * Decides whether GhSdkJsInterface is created and registered in _initLayout and whether the
   * script is evaluated again on every page start.
   */
  private boolean                        _injectJS            = false;
  /**
   * Holds the full-size web view; it is attached to the activity only when HIDE_SPINNER first runs
   * for a URL.
   */
  private LinearLayout                   _linLayout           = null;
  /**
   * Dark, translucent overlay with the spinner; it is attached by _navigate and stays in place
   * until the first page finishes or CLOSE runs.
   */
  private RelativeLayout                 _relLayout           = null;
  private WebView                        _webView             = null;
  private FloatingActionButton           _closeButton         = null;
  private Handler                        _handler             = null;
  /**
   * Set by navigate and invoked on the main thread from the CLOSE case, once for each CLOSE
   * message handled.
   */
  private CompletionEvent                _completionEvent     = null;
  /**
   * Name/value pairs sent by the page through setGlobalIdConfiguration; cleared at the start of
   * each _navigate and handed to the completion event.
   */
  private Map<String, String>            _idsForGlobalId      = new HashMap<>();
  private ProgressBar                    _spinner             = null;
  /**
   * True once the spinner overlay has been replaced by the web layout; it decides which layout
   * CLOSE removes and whether _navigate adds the overlay again.
   */
  private boolean                        _webViewDisplayed    = false;
  /**
   * Null after _loadData or CLOSE, so a HIDE_SPINNER caused by inline HTML (for example from
   * clear) never puts the web view on screen.
   */
  private String                         _url                 = null;
  /**
   * When true, the close button stays hidden and taps on it and the back key are ignored, and
   * canProceed is false unless the status is kSucceeded.
   */
  private boolean                        _blocked             = false;
  /**
   * Raw JSON text handed to the page by getCheckpointContext; an empty string is sent as an empty
   * object.
   */
  private String                         _checkpointContext   = "";
  private String                         _actionData          = "";
  /**
   * Set when the page changes the close button itself, so the delayed SHOW_CLOSE_BUTTON does not
   * undo the page's choice; navigate resets it.
   */
  private boolean                        _closeButtonChangedByJs = false;
  /**
   * Bundle with status, canProceed, code and msg that becomes the CLOSE message payload; navigate
   * resets it to null and _close fills a cancelled default if nothing was recorded.
   */
  private Bundle                         _paywallResult       = null;
  /**
   * Only non-null when _injectJS was true at the time _initLayout ran.
   */
  private GhSdkJsInterface               _jsInterface         = null;

  /**
   * Receives the outcome of one navigation: a k* status, whether the caller may proceed, a
   * page-supplied error code, a message and the collected global ids.
   */
  public interface CompletionEvent
  {
    public void onFinished(int status, boolean canProceed, int code, String message, Map<String, String> idsForGlobalId);
  }

  /**
   * Replaces the page's JavaScript alert() with a native dialog whose title is the application
   * name.
   */
  private class GhSdkWebChromeClient extends WebChromeClient
  {
    private final static String _tag = "ghsdk-web-chrome-client-java";
    private String _title;

    public GhSdkWebChromeClient(String title)
    {
      _title = title;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
      // The dialog cannot be dismissed with back or an outside tap, so the page's alert() returns
      // only once Ok calls result.confirm().
      new AlertDialog.Builder(_activity)
        .setTitle(_title)
        .setMessage(message)
        .setPositiveButton(
          "Ok",
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              result.confirm();
            }
          })
        .setCancelable(false)
        .create()
        .show();

      // Returning true tells the WebView this client has handled the alert, so it shows no dialog
      // of its own.
      return true;
    }
  }

  private class GhSdkWebViewClient extends WebViewClient
  {
    private final static String  _tag              = "ghsdk-web-view-client-java";
    /**
     * Set when this client reloads a URL itself; onPageStarted clears it, and while it is set
     * onPageFinished does not schedule HIDE_SPINNER.
     */
    private boolean              _isRedirected     = false;
    /**
     * Filled in by _initLayout right after construction; onPageFinished reaches the controller's
     * Handler through it.
     */
    public  WebViewController    wvCtrl            = null;

    /**
     * Wraps the message in a JSON object with result false; the text is inserted into the JSON as
     * is.
     */
    private WebResourceResponse _createErrorResponse(int code, String msg, String callback)
    {
      return _createJsonResponse(code, String.format("{ \"result\": false, \"message\": \"%s\" }", msg), callback);
    }

    private WebResourceResponse _createJsonResponse(int code, String json, String callback)
    {
      // Builds a JSONP-style body: the callback name, a space and the JSON in parentheses, so
      // callback "cb" with {"result":true} gives cb ({"result":true}); a missing callback is
      // formatted as the text null.
      String data = String.format("%s (%s)", callback, json);

      return new WebResourceResponse(
              "application/json", // mimetype
              "utf-8", // encoding
              new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")))); // data
    }

    /**
     * Runs a developer command from the query string; isPersistent is true for /dev/set paths and
     * false for /dev/get. The cache action clears the native URL cache for set and lists the local
     * entries for get, logs forwards every query parameter to the native logger, and purchases
     * resets purchases for either path.
     */
    private WebResourceResponse _devMode(Uri uri, boolean isPersistent)
    {
      String callback = uri.getQueryParameter("callback");
      String action   = uri.getQueryParameter("action");

      if (action == null || action.length() == 0)
        return _createErrorResponse(422, "Missing 'action' parameter", callback);

      if (action.equals("cache"))
      {
        if (isPersistent)
        {
          // Clear the url cache manager
          BradeRoSdkLib.UrlCacheManagerClear();
          return _createJsonResponse(200, "{ \"result\": true }", callback);
        }

        // Retrieve local web cache entries
        synchronized (_mutex)
        {
          // Lists the entries' stored JSON objects as an array, read under _mutex because
          // _syncCacheDataFromJni may replace the map at the same time.
          return _createJsonResponse(200, new JSONArray(_cacheData.values()).toString(), callback);
        }
      }

      if (action.equals("logs"))
      {
        try
        {
          JSONObject params = new JSONObject();
          // Every parameter is copied, including action and callback, so
          // ?action=logs&callback=cb&x=1 becomes {"action":"logs","callback":"cb","x":"1"} before
          // it is passed to the native logger.
          Set<String> paramKeys = uri.getQueryParameterNames();
          for (String key : paramKeys)
          {
            params.put(key, uri.getQueryParameter(key));
          }
          // Retrieve JNI logs with the given params
          return _createJsonResponse(200, BradeRoSdkLib.LoggerGetLogs(params.toString()), callback);
        }
        catch (JSONException error)
        {
          return _createErrorResponse(500, "Error parsing query parameters", callback);
        }
      }

      if (action.equals("purchases"))
      {
        // This action does not check isPersistent, so it resets purchases from both /dev/get and
        // /dev/set.
        InAppPurchase.instance().resetPurchases();
        return _createJsonResponse(200, "{ \"result\": true }", callback);
      }

      return _createErrorResponse(422, String.format("Unknown action %s", action), callback);
    }

    /**
     * Expects the id parameter to hold a JSON array of product ids, such as ["a","b"], and answers
     * with the inventory array wrapped for the callback.
     */
    private WebResourceResponse _productInformation(Uri uri)
    {
      String callback    = uri.getQueryParameter("callback");
      String idQueryJson = uri.getQueryParameter("id");

      try
      {
        // Text that is not a JSON array, or an element that cannot be read as a string, throws
        // JSONException and ends in the 422 response below.
        JSONArray idsArray = new JSONArray(idQueryJson);

        if (idsArray.length() > 0)
        {
          List<String> skuList = new ArrayList<>();
          for (int index = 0; index < idsArray.length(); index++)
            skuList.add(idsArray.getString(index));

          // A null inventory is reported as a 500 error; an empty id array never reaches this
          // call.
          JSONArray inventory = InAppPurchase.instance().getProductInformation(skuList);

          if (inventory != null)
          {
            String data = String.format("%s (%s)", callback, inventory.toString());
            return new WebResourceResponse(
                    "application/json",  // mimetype
                    "utf-8", // encoding
                    new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")))); // data
          }
          else
            return _createErrorResponse(500, "Inventory error", callback);
        }
        else
          return _createErrorResponse(422, "Missing 'ids' parameter", callback);
      }
      catch (JSONException error)
      {
        Logger.error(_tag, error.toString());
        return _createErrorResponse(422, "Not well-formed request", callback);
      }
    }

    /**
     * Starts a purchase and blocks the calling thread until the purchase listener counts down the
     * latch, so it must not run on the thread that delivers that listener.
     */
    private WebResourceResponse _purchaseProduct(Uri uri)
    {
      String callback = uri.getQueryParameter("callback");
      String productID = uri.getQueryParameter("id");
      if (productID == null || productID.length() == 0)
        return _createErrorResponse(422, "Missing 'id' parameter", callback);

      final CountDownLatch doneSignal = new CountDownLatch(1);
      // The final holder lets the anonymous listener hand its result back; copy moves the
      // listener's fields into it.
      final InAppPurchase.IapResult result = new InAppPurchase.IapResult();
      
      // A false return means the purchase could not start and the listener is not awaited.
      if (!InAppPurchase.instance().purchaseProduct(productID, new InAppPurchase.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(InAppPurchase.IapResult result1) {
          result.copy(result1);
          doneSignal.countDown();
        }
      }))
      {
        return _createErrorResponse(500, "Purchase error", callback);
      }

      try
      {
        // There is no timeout, so this thread waits for as long as the purchase flow stays open.
        doneSignal.await();
      }
      catch (InterruptedException error)
      {
        Logger.error(_tag, error);
        return _createErrorResponse(500, "Purchase error", callback);
      }

      try
      {
        JSONObject data = new JSONObject();
        data.put("result", result.success);

        if (result.success)
        {
          data.put("receipt", result.token);
          // org.json removes a key when it is given a null value, so a successful response carries
          // no error key at all.
          data.put("error", null);
        }
        else
        {
          JSONObject errorJSON = new JSONObject();
          errorJSON.put("code", result.errorCode);
          errorJSON.put("description", result.message);
          
          data.put("receipt", "");
          data.put("error", errorJSON);
        }

        String formatted = String.format("%s (%s)", callback, data.toString());
        return new WebResourceResponse(
                "application/json",  // mimetype
                "utf-8", // encoding
                new ByteArrayInputStream(formatted.getBytes(Charset.forName("UTF-8")))); // data
      }
      catch(JSONException er)
      {
        Logger.error(_tag, er);
        return _createErrorResponse(500, "Purchase data error", callback);
      }
    }

    /**
     * URLs with the listed schemes, and any URL whose query contains
     * forceopenindefaultbrowser=yes, are sent to another app through an ACTION_VIEW intent; all
     * others are loaded again in this web view. The query is matched as a substring, and a URL
     * that java.net.URL cannot parse only logs and is then judged by its scheme prefix.
     */
    private boolean _shouldOverrideUrlLoading(WebView view, String url)
    {
      boolean shouldForceOpen = false;
      try
      {
        URL urlObj    = new URL(url);
        String query  = urlObj.getQuery();
        if(query != null && query.contains("forceopenindefaultbrowser=yes"))
          shouldForceOpen = true;
      }
      catch (MalformedURLException e)
      {
        Logger.error(_tag, e);
      }
      if (url.startsWith("market://") || url.startsWith("vnd:youtube") ||
          url.startsWith("tel:") || url.startsWith("mailto:") ||
          url.startsWith("intent://") || shouldForceOpen)
      {
        // There may be no activity able to handle the url
        try
        {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          _activity.startActivity(intent);
        }
        catch (ActivityNotFoundException ex1)
        {
          Logger.error(_tag, ex1);
          // Returning false when no app can take the intent lets the WebView try to load the URL
          // itself.
          return false;
        }
      }
      else
      {
        // Loading the URL manually and returning true keeps navigation inside this web view; the
        // flag keeps the spinner until the new page starts.
        _isRedirected = true;
        view.loadUrl(url);
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      // Any pending delayed close button is cancelled and HIDE_SPINNER is scheduled 350 ms later,
      // which swaps the overlay for the web layout.
      if (!_isRedirected)
      {
        wvCtrl._handler.removeMessages(SHOW_CLOSE_BUTTON);
        wvCtrl._handler.sendMessageDelayed(_handler.obtainMessage(HIDE_SPINNER), 350);
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // Clearing the flag here re-enables the spinner swap for the page that is now loading.
      _isRedirected = false;
      // Evaluated on every page start because each new document begins without the injected
      // functions.
      if (_injectJS)
        _jsInterface.inject();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      Logger.warn(_tag, "onReceivedSslError: " + error.toString());
      // Any SSL error cancels the load instead of continuing it.
      handler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      try
      {
        // Requests to the SDK's local host carry dev commands,
        // any other request may be served from the local web cache.
        URL urlObj = new URL(url);
        // Only http or https requests to the SDK's local host are treated as commands; other paths
        // on that host fall through and return null.
        if ((urlObj.getProtocol().compareTo("http") == 0 ||
             urlObj.getProtocol().compareTo("https") == 0) &&
            urlObj.getHost().compareTo("localhost.sdk.vendor.example") == 0)
        {
          if (urlObj.getPath().startsWith("/dev/set"))
          {
            return _devMode(Uri.parse(url), true);
          }

          if (urlObj.getPath().startsWith("/dev/get"))
          {
            return _devMode(Uri.parse(url), false);
          }
        }
        else
        {
          synchronized (_mutex)
          {
            try
            {
              // Lookup uses the exact URL string, so a URL that differs by query string or
              // fragment is not served from the cache.
              JSONObject data = _cacheData.get(url);
              if (data != null)
              {
                String encoding = data.getString("encoding");
                String mimeType = data.getString("mimeType");
                String fileName = data.getString("fileName");

                // Cached file names are relative to _cachePath; an entry whose file is missing
                // falls through to the network.
                File f = new File(_cachePath, fileName);
                if (f.exists())
                {
                  FileInputStream input = new FileInputStream(f);
                  // The buffer is sized from the file length cast to int, and the whole file is
                  // read while _mutex is held.
                  byte[] bytes = new byte[(int)f.length()];
                  input.read(bytes);
                  input.close();

                  Logger.debug(_tag, "Serving cached resource: " + url);
                  return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(bytes));
                }
              }
            }
            catch (JSONException|IOException error)
            {
              Logger.error(_tag, error);
            }
          }
        }
      }
      catch (MalformedURLException error)
      {
        Logger.error(_tag, error);
      }

      // Returning null makes the WebViewClient
      // use the regular request processing.
      return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Both overloads delegate to the string form so older and newer platform callbacks behave
      // the same.
      return _shouldOverrideUrlLoading(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return _shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
      // The request-based overload only forwards the URL, so request method and headers play no
      // part in the cache lookup.
      return shouldInterceptRequest(view, request.getUrl().toString());
    }
  }

  /**
   * Bridge object exposed to pages as bradero. Each underscore method parses {callbackId,
   * payload}, does its work and answers through dispatchCallback, which posts the JavaScript to
   * the main thread because bridge methods arrive on a WebView background thread.
   */
  final class GhSdkJsInterface
  {
    private static final String _tag = "ghsdk-js-interface-java";

    private WebViewController _wvCtrl = null;
    GhSdkJsInterface(WebViewController wvCtrl)
    {
      _wvCtrl = wvCtrl;
    }

    /**
     * valid stays false until callbackId and payload have both been read; callers return without
     * dispatching when it is false.
     */
    private class JSParams
    {
      public boolean      valid;
      public long         callbackId;
      public JSONObject   payload;

      public JSParams()
      {
        valid = false;
        callbackId = -1;
        payload = null;
      }
    }

    /**
     * Builds the argument array that dispatch spreads into the callback, so a value of true
     * becomes [true] and the callback receives one argument.
     */
    private String _getCallbackParams(Object objectParam) {
      JSONArray jsonArray = new JSONArray();
      jsonArray.put(objectParam); 
      return jsonArray.toString();
    }

    /**
     * Keeps the order given; callers pass the error first and the result second, so an error call
     * gives [{"code":1,...},null] and a success gives [null,{...}].
     */
    private String _getCallbackParams(Object data, Object error) {
      JSONArray jsonArray = new JSONArray();
      jsonArray.put(data); 
      jsonArray.put(error); 
      return jsonArray.toString();
    }

    /**
     * put only fails on names or numbers org.json rejects, so the empty-object fallback is a last
     * resort.
     */
    private JSONObject _createJSONError(int code, String description)
    {
      try {
        JSONObject jsonError = new JSONObject();
        jsonError.put("code", code);
        jsonError.put("description", description);
        return jsonError;
      } catch (JSONException error) {
        Logger.fatal(_tag, "_createJSONError: unreachable code (" + error + ")");
        return new JSONObject();
      }
    }

    /**
     * When the text is not an object or lacks a numeric callbackId or an object payload, this only
     * logs and returns an invalid result, so the page callback stays registered and is never
     * called.
     */
    private JSParams _processJSParams(String params, String inCallback)
    {
      JSParams jsParams = new JSParams();
      JSONObject json;

      try
      {
        json = new JSONObject(params);
      }
      catch (JSONException error)
      {
        Logger.fatal(_tag, "_processJSParams: stringified JSON parameter is not a stringified JSON object. " +
          "Callback for 'bradero." + inCallback + "()' cannot be dispatched");
        return jsParams;
      }

      long callbackId;
      try
      {
        callbackId = json.getLong("callbackId");
      }
      catch (JSONException error)
      {
        Logger.fatal(_tag, "_processJSParams: stringified JSON object parameter does not contain " +
          "'callbackId' property or it is not a number. Callback for 'bradero." + inCallback + "()' " +
          "cannot be dispatched");
        return jsParams;
      }

      JSONObject payload;
      try
      {
        payload = json.getJSONObject("payload");
      }
      catch (JSONException error)
      {
        Logger.fatal(_tag, "_processJSParams: stringified JSON object parameter does not contain " +
          "'payload' property or it is not an object. Callback for 'bradero." + inCallback + "()' " +
          "cannot be dispatched");
        return jsParams;
      }

      jsParams.callbackId = callbackId;
      jsParams.payload = payload;
      jsParams.valid = true;
      return jsParams;
    }

    /**
     * Turns JSONException into IllegalArgumentException so callers can catch one exception type
     * for every bad field.
     */
    private JSONObject _getJSONObject(JSONObject jsonObject, String key) {
      try {
        return jsonObject.getJSONObject(key);
      } catch (JSONException error) {
        throw new IllegalArgumentException(
            "Cannot find '" + key + "' key or its value is not an object");
      }
    }
    
    /**
     * org.json's getString also converts numbers, so productId 123 is read as "123"; with
     * emptyAllowed false an empty string is rejected.
     */
    private String _getString(JSONObject jsonObject, String key, boolean emptyAllowed)
    {
      String str;
      try
      {
        str = jsonObject.getString(key);
      }
      catch (JSONException error)
      {
        throw new IllegalArgumentException("Cannot find '" + key + "' key or its value is not a string");
      }

      if (!emptyAllowed && str.isEmpty())
        throw new IllegalArgumentException("Value for '" + key + "' key is an empty string");
      return str;
    }

    /**
     * Validation errors come back as error code 1; otherwise the inventory goes back as the second
     * argument even when it is null.
     */
    @JavascriptInterface
    public void _getProductInfo(String params)
    {
      Logger.debug(_tag, "_getProductInfo: called");

      String   errorMsg;
      JSParams jsParams = _processJSParams(params, "getProductInfo");

      if (!jsParams.valid)
        return;

      String productId;
      try
      {
        productId = _getString(jsParams.payload, "productId", false);
      }
      catch (IllegalArgumentException error)
      {
        errorMsg = "'bradero.getProductInfo()' expects a 'productId' non-empty string as a parameter. " +
                   "More info: " + error.getMessage();
        
        Logger.error(_tag, "_getProductInfo: " + errorMsg);
        dispatchCallback(
          jsParams.callbackId, 
          _getCallbackParams(_createJSONError(1, errorMsg), null),
          "getProductInfo"
        );
        return;
      }

      List<String> ids = new ArrayList<String>();
      ids.add(productId);
      JSONArray inventory = InAppPurchase.instance().getProductInformation(ids);

      dispatchCallback(
        jsParams.callbackId,
        _getCallbackParams(null, inventory),
        "getProductInfo"
      );
    }

    /**
     * Blocks the bridge thread until the purchase listener fires. A purchase that cannot start or
     * an interrupted wait answers with code 2, and a failed purchase answers with the store's own
     * code and message.
     */
    @JavascriptInterface
    public void _purchase(String params)
    {
      Logger.debug(_tag, "_purchase: called");

      String   errorMsg;
      JSParams jsParams = _processJSParams(params, "purchase");
      
      if (!jsParams.valid)
        return;
      
      String productId;
      try
      {
        productId = _getString(jsParams.payload, "productId", false);
      }
      catch (IllegalArgumentException error)
      {
        errorMsg = "'bradero.purchase()' expects a 'productId' non-empty string as a parameter. " +
                   "More info: " + error.getMessage();
        
        Logger.error(_tag, "_purchase: " + errorMsg);
        dispatchCallback(
          jsParams.callbackId, 
          _getCallbackParams(_createJSONError(1, errorMsg), null),
          "purchase"
        );
        return;
      }
      
      final CountDownLatch doneSignal = new CountDownLatch(1);
      final InAppPurchase.IapResult result = new InAppPurchase.IapResult();

      if (!InAppPurchase.instance().purchaseProduct(productId, new InAppPurchase.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(InAppPurchase.IapResult result1) {
          result.copy(result1);
          doneSignal.countDown();
        }
      }))
      {
        dispatchCallback(
          jsParams.callbackId,
          _getCallbackParams(_createJSONError(2, "Purchase error"), null),
          "purchase"
        );
        return;
      }
    
      try {
        doneSignal.await();
      } catch (InterruptedException error) {
        Logger.error(_tag, error);
        dispatchCallback(
          jsParams.callbackId,
          _getCallbackParams(_createJSONError(2, "Purchase error"), null),
          "purchase"
        );
        return;
      }
    
      if(!result.success){
        dispatchCallback(
          jsParams.callbackId,
          _getCallbackParams(_createJSONError(result.errorCode, result.message), null),
          "purchase"
        );
        return;
      }

      JSONObject data;
      try
      {
        data = new JSONObject();
        // As above, putting null removes the error key, so success sends only result and receipt.
        data.put("result", result.success);
        data.put("receipt", result.token);
        data.put("error", null);

        dispatchCallback(
          jsParams.callbackId,
          _getCallbackParams(null, data),
          "purchase"
        );
        return;
      }
      catch(JSONException er)
      {
        // On a JSON failure, the purchase result's code and message are sent as the error even
        // though the purchase succeeded.
        dispatchCallback(
          jsParams.callbackId,
          _getCallbackParams(_createJSONError(result.errorCode, result.message), null),
          "purchase"
        );
        return;
      }
    }

    /**
     * Sends the boolean as the only callback argument, for example [false]; there is no error
     * argument.
     */
    @JavascriptInterface
    public void _isPrivacyOptionsFormRequired(String params)
    {
      Logger.debug(_tag, "_isPrivacyOptionsFormRequired: called");

      JSParams jsParams = _processJSParams(params, "isPrivacyOptionsFormRequired");

      if (!jsParams.valid)
        return;

      boolean required = UMP.instance().isPrivacyOptionsFormRequired();
      Logger.debug(_tag, "_isPrivacyOptionsFormRequired: required: " + required);

      dispatchCallback(
        jsParams.callbackId,
        _getCallbackParams(required),
        "isPrivacyOptionsFormRequired");
    }

    @JavascriptInterface
    public void _showPrivacyOptionsForm(String params)
    { 
      Logger.debug(_tag, "_showPrivacyOptionsForm: called");

      JSParams jsParams = _processJSParams(params, "showPrivacyOptionsForm");

      if (!jsParams.valid)
        return;

      // The form is opened from the main looper rather than the bridge thread; the callback gets
      // an error object with code 42 on failure and a single null on success.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(() -> {
        Logger.debug(_tag, "_showPrivacyOptionsForm: main thread");
        UMP.instance().showPrivacyOptionsForm((resultCode, message) -> {
          Logger.debug(_tag, "_showPrivacyOptionsForm:onCompleted: resultCode: " + resultCode);

          if (resultCode != Types.ResultCode.Success)
          {
            dispatchCallback(
              jsParams.callbackId,
              _getCallbackParams(_createJSONError(42, "privacy options form error")),
              "showPrivacyOptionsForm");
            return;
          }
  
          dispatchCallback(
            jsParams.callbackId,
            _getCallbackParams(null),
            "showPrivacyOptionsForm");
        });
      });
    }

    @JavascriptInterface
    public void _getConsentData(String params)
    {
      Logger.debug(_tag, "_getConsentData: called");

      JSParams jsParams = _processJSParams(params, "getConsentData");

      if (!jsParams.valid)
        return;

      // Sends the consent data object as the only callback argument, with no error slot.
      JSONObject obj = UMP.instance().getJSONConsentData();

      dispatchCallback(
        jsParams.callbackId,
        _getCallbackParams(obj),
        "getConsentData");
    }

    /**
     * The JS side has already run JSON.parse on the account, so payload.account must be an object
     * with non-empty id, accessToken and refreshToken. A field problem answers with code 43, a
     * native refusal with 44, and success with a single null.
     */
    @JavascriptInterface
    public void _setAccount(String params)
    {
      Logger.debug(_tag, "_setAccount: called");

      String   errorMsg;
      JSParams jsParams = _processJSParams(params, "setAccount");

      if (!jsParams.valid)
        return;

      String id;
      String accessToken;
      String refreshToken;

      try
      {
        JSONObject account = _getJSONObject(jsParams.payload, "account");
        id = _getString(account, "id", false);
        accessToken = _getString(account, "accessToken", false);
        refreshToken = _getString(account, "refreshToken", false);
      } catch (IllegalArgumentException error) {
        errorMsg =
            "'bradero.setAccount()' expects an 'account' stringified JSON object containing 'id', 'accessToken', and "
            + "'refreshToken' non-empty string properties as a parameter. "
            + "More info: "
            + error.getMessage();

        Logger.error(_tag, "_setAccount: " + errorMsg);
        dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(43, errorMsg)), "setAccount");
        return;
      }

      // Only the id is logged; the tokens are written as <hidden>.
      Logger.debug(_tag, "_setAccount: id = " + id);
      Logger.debug(_tag, "_setAccount: accessToken = <hidden>");
      Logger.debug(_tag, "_setAccount: refreshToken = <hidden>");

      if (!BradeRoSdkLib.AccountSet(id, accessToken, refreshToken)) {
        errorMsg = "could not set the account because it is not valid";
        Logger.error(_tag, "_setAccount: " + errorMsg);
        dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(44, errorMsg)), "setAccount");
        return;
      }

      dispatchCallback(jsParams.callbackId, _getCallbackParams(null), "setAccount");
    }

    @JavascriptInterface
    public void _getAccount(String params) {
      Logger.debug(_tag, "_getAccount: called");

      String   errorMsg;
      JSParams jsParams = _processJSParams(params, "getAccount");

      if (!jsParams.valid)
        return;

      // A null map means no account is stored and is answered with code 45 in the error slot.
      Map<String, Object> account = BradeRoSdkLib.AccountGet();
      if (account == null)
      {
        errorMsg = "there is no account";
        Logger.error(_tag, "_getAccount: " + errorMsg);
        dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(45, errorMsg), null), "getAccount");
        return;
      }

      try {
        JSONObject responseAccount = new JSONObject();
        // Values are copied from the native map as they are; a key missing from the map is not
        // written to the response.
        responseAccount.put("id", account.get("id"));
        responseAccount.put("accessToken", account.get("accessToken"));
        responseAccount.put("refreshToken", account.get("refreshToken"));
        dispatchCallback(jsParams.callbackId, _getCallbackParams(null, responseAccount), "getAccount");
      } catch (JSONException error) {
        errorMsg = "there is no account (got invalid map from JNI)";
        Logger.error(_tag, "_getAccount: " + errorMsg);
        dispatchCallback(
          jsParams.callbackId, _getCallbackParams(_createJSONError(45, errorMsg), null), "getAccount");
        return;
      }
    }

    @JavascriptInterface
    public void _clearAccount(String params) {
      Logger.debug(_tag, "_clearAccount: called");

      String   errorMsg;
      JSParams jsParams = _processJSParams(params, "clearAccount");
      
      if (!jsParams.valid)
        return;
      
      // A false return from the native clear is reported as code 45, the same code getAccount uses
      // for no account.
      if (!BradeRoSdkLib.AccountClear()) {
        errorMsg = "there is no account";
        Logger.error(_tag, "_clearAccount: " + errorMsg);
        dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(45, errorMsg)), "clearAccount");
        return;
      }

      dispatchCallback(
        jsParams.callbackId,
        _getCallbackParams(null),
        "clearAccount"
      );
    }

    @JavascriptInterface
    public void _getGHInfoHeaderData(String params)
    {
      Logger.debug(_tag, "_getGHInfoHeaderData: called");

      String   errorMsg;
      JSParams jsParams = _processJSParams(params, "getGHInfoHeaderData");

      if (!jsParams.valid)
        return;

      try {
        // The header string is wrapped as {"data": ...}; a JSON failure answers with code 46.
        String data = BradeRoSdkLib.AppConfigGetGHInfoHeader();

        JSONObject responseData = new JSONObject();
        responseData.put("data", data);
        dispatchCallback(jsParams.callbackId, _getCallbackParams(null, responseData), "getGHInfoHeaderData");
      } catch (JSONException error) {
        errorMsg = "invalid bradero info header. More info: " + error.getMessage();
        Logger.error(_tag, "_getGHInfoHeaderData: " + errorMsg);
        dispatchCallback(
          jsParams.callbackId, _getCallbackParams(_createJSONError(46, errorMsg), null),
          "getGHInfoHeaderData"
        );
      }
    }

    @JavascriptInterface
    public void _getCheckpointContext(String params)
    {
      Logger.debug(_tag, "_getCheckpointContext: called");

      JSParams jsParams = _processJSParams(params, "getCheckpointContext");
      if (!jsParams.valid)
        return;

      // Reads the value set by the latest navigate; empty text gives {} and text that does not
      // parse is logged and also gives {}.
      String chkptStr = _wvCtrl._checkpointContext;

      JSONObject checkpointContextJson = new JSONObject();
      if (!chkptStr.isEmpty())
      {
        try
        {
          checkpointContextJson = new JSONObject(chkptStr);
        }
        catch(JSONException e)
        {
          Logger.error(_tag, "_getCheckpointContext: invalid checkpoint context object. Returning an empty object. More info: " + e.getMessage());
        }
      }

      dispatchCallback(jsParams.callbackId, _getCallbackParams(checkpointContextJson), "getCheckpointContext");
    }

    @JavascriptInterface
    public void _getActionData(String params)
    {
      Logger.debug(_tag, "_getActionData: called");

      JSParams jsParams = _processJSParams(params, "getActionData");
      if (!jsParams.valid)
        return;

      // Same handling as the checkpoint context: empty or invalid action data reaches the page as
      // an empty object.
      String actionStr = _wvCtrl._actionData;

      JSONObject actionDataJson = new JSONObject();
      if (!actionStr.isEmpty())
      {
        try
        {
          actionDataJson = new JSONObject(actionStr);
        }
        catch(JSONException e)
        {
          Logger.error(_tag, "_getActionData: invalid action data object. Returning an empty object. More info: " + e.getMessage());
        }
      }
      dispatchCallback(jsParams.callbackId, _getCallbackParams(actionDataJson), "getActionData");
    }

    /**
     * The injected script throws the value returned here, so the page sees the message prefixed
     * with SDK_JS_ERROR.
     */
    @JavascriptInterface
    public String error(String err)
    {
      return "SDK_JS_ERROR: " + err;
    }

    @JavascriptInterface
    public void log(String msg)
    {
      Logger.debug(_tag, msg);
    }

    /**
     * Records kSucceeded with the page's message and closes; this overwrites anything recorded
     * earlier by unlock.
     */
    @JavascriptInterface
    public void done(String msg)
    {
      _wvCtrl._close(kSucceeded, 0, msg);
    }

    @JavascriptInterface
    public void cancel()
    {
      _wvCtrl._close(kCancelled, 0, "");
    }

    /**
     * The page-supplied code reaches the completion event as its code argument, with status
     * kFailed.
     */
    @JavascriptInterface
    public void failed(int code)
    {
      _wvCtrl._close(kFailed, code, "");
    }

    /**
     * Records a successful result without closing; a later close from the button, back key or
     * closeWebview then reports it instead of the cancelled default.
     */
    @JavascriptInterface
    public void unlock(String paywallResult)
    {
      _wvCtrl._setUnlockConfiguration(kSucceeded, 0, paywallResult);
    }

    /**
     * Evaluation is posted to the main-looper Handler because WebView methods must run on the UI
     * thread, while this can be called from the bridge thread.
     */
    @JavascriptInterface
    public void inject() {
      _handler.post(() -> _webView.evaluateJavascript(_GH_SDK_JS_INTERFACE_SCRIPT, null));
    }

    /**
     * conf is expected to be show or hide; the flag is written under _mutex because the
     * SHOW_CLOSE_BUTTON case reads it under the same lock on the main thread.
     */
    @JavascriptInterface
    public void closeButton(String conf)
    {
      Bundle confJSON = new Bundle();
      confJSON.putString("conf", conf);
      synchronized (_mutex)
      {
        _wvCtrl._closeButtonChangedByJs = true;
      }
      _wvCtrl._handler.sendMessage(_handler.obtainMessage(CHANGE_CLOSE_BUTTON, confJSON));
    }

    /**
     * Expects an array of {name, value} objects; a later duplicate name overwrites an earlier one,
     * and a parse error stops the loop but keeps the entries already stored.
     */
    @JavascriptInterface
    public void setGlobalIdConfiguration(String res) {
      try {
         JSONArray jsonArray = new JSONArray(res);
         for (int i = 0; i < jsonArray.length(); i++) {
           final JSONObject obj = jsonArray.getJSONObject(i);
           _wvCtrl._idsForGlobalId.put(obj.getString("name"),
                                        obj.getString("value"));
         }
        } catch (JSONException errorGlobalId) { return; }
    }

    @JavascriptInterface
    public void closeWebview()
    {
      // Closes with whatever unlock recorded, or as cancelled when nothing was recorded.
      _wvCtrl._close();
    }

  }

  /**
   * Hides on hide or whenever blocked, shows only on show and ignores any other text, so show
   * while blocked still hides the button.
   */
  private void _changeCloseButton(String conf)
  {
    if(_closeButton != null)
    {
      if(conf.equals("hide") || _blocked)
        _closeButton.hideFloatingActionButton();
      else if (conf.equals("show"))
        _closeButton.showFloatingActionButton();
    }
  }

  /**
   * Always replaces any earlier result before queuing CLOSE.
   */
  private void _close(int status, int code, String msg)
  {
    _setUnlockConfiguration(status, code, msg);
    _close();
  }

  /**
   * Entry point for native code; the controller is bound to the main activity that Util returns.
   */
  private static WebViewController _createObjectFromJni(boolean injectJS)
  {
    return new WebViewController(Util.getMainActivity(), injectJS);
  }

  /**
   * Runs on the main thread as the CREATE_WEBVIEW message queued by the constructor, so the views
   * exist before any NAVIGATE sent afterwards is handled.
   */
  private void _createWebView()
  {
    _initLayout();

    WebViewController self = this;
    // Close button
    final int margin = 20;

    // Black, 32-size button pinned to the top right, 20 px from the top and 25 px from the right.
    _closeButton = new FloatingActionButton.Builder(_activity)
      .withDrawable(_activity.getResources().getDrawable(BradeRoResources.drawable.ghsdk_abc_ic_clear_mtrl_alpha))
      .withButtonColor(0xff000000)
      .withGravity(Gravity.TOP | Gravity.RIGHT)
      .withButtonSize(32)
      .withMargins(0, margin, margin +5 , 0)
      .create();

    _closeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (_blocked)
        {
          Logger.debug(_tag, "onClick: blocked");
          return;
        }

        Logger.debug(_tag, "onClick: called for '_closeButton' (FloatingActionButton)");
        // Taps on a button that is currently hidden are ignored.
        if (!_closeButton.isHidden())
        {
          self._close();
        }
      }
    });
  }

  /**
   * Reads the label resource first; if that throws, for example when labelRes is 0, it asks the
   * PackageManager for the label and falls back to an empty string.
   */
  private String _getApplicationName()
  {
    String applicationName = "";
    try
    {
      int label = _activity.getApplicationInfo().labelRes;
      return _activity.getString(label);
    } catch (Exception error)
    {
      PackageManager packageManager = _activity.getPackageManager();
      try
      {
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(_activity.getApplicationInfo().packageName, 0);
        if (applicationInfo != null)
        {
          applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        }
      }
      catch (Exception errorApplication)
      {
        // Fall back to an empty name
      }
      return applicationName;
    }
  }

  private void _initLayout()
  {
    // Builds the views only when one of them is missing, so later calls reuse the same web view
    // and layouts.
    if (this._linLayout == null || this._relLayout == null || _webView == null)
    {
      final String applicationName = _getApplicationName();

      // The web view
      _webView = new WebView(_activity);

      _webView.getSettings().setLoadsImagesAutomatically(true);
      _webView.getSettings().setJavaScriptEnabled(true);
      // Bypasses the WebView's HTTP cache; the file cache in shouldInterceptRequest still applies.
      _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      // Lets page media start without a user tap.
      _webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      GhSdkWebViewClient _ghClient = new GhSdkWebViewClient();
      _ghClient.wvCtrl = this;
      _webView.setWebViewClient(_ghClient);

      if (_injectJS)
      {
        _jsInterface = new GhSdkJsInterface(this);
        // The name bradero is the object the injected script extends, so its wrapper functions and
        // these Java methods share window.bradero.
        _webView.addJavascriptInterface(_jsInterface, "bradero");
      }
      _webView.setWebChromeClient(new GhSdkWebChromeClient(applicationName));

      _webView.setBackgroundColor(0xff000000);

      WebViewController self = this;
      _webView.setOnKeyListener((v, keyCode, event) -> {
        Logger.debug(_tag, "OnKeyListener.onKey(_webView): called");

        // Only the release of the back key closes; when blocked it returns false and the key is
        // handled as if unhandled.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
          if (_blocked)
          {
            Logger.debug(_tag, "OnKeyListener.onKey(_webView): blocked");
            return false;
          }
          Logger.debug(_tag, "OnKeyListener.onKey(_webView): closing the web view");
          self._close();
          return true;
        }

        Logger.debug(_tag, "OnKeyListener.onKey(_webView): not releasing back key");
        return false;
      });

      // Progress Bar
      _spinner = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLarge);
      _spinner.setIndeterminate(true);
      _spinner.setVisibility(View.VISIBLE);

      // Progress bar layout
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
      // The spinner is 100 by 100 px and centred in the overlay.
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

      // Grey layer under the spinner
      _relLayout = new RelativeLayout(_activity);
      _relLayout.setBackgroundColor(0xff000000);
      // The alpha of 0.6 applies to the whole overlay, spinner included, over the activity
      // beneath.
      _relLayout.setAlpha(0.6f);
      _relLayout.addView(_spinner, layoutParams);

      // A click listener makes the overlay clickable, so taps land here instead of on the views
      // beneath it.
      _relLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          Logger.debug(_tag, "onClick: called for '_relLayout' (RelativeLayout)");
        }
      });
      // The main layout
      _linLayout = new LinearLayout(_activity);
      _linLayout.setOrientation(LinearLayout.VERTICAL);
      _linLayout.setBackgroundColor(0xff000000);
      // The web layout is built here but only attached to the activity by the HIDE_SPINNER case.
      _linLayout.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  private void _loadData(String data)
  {
    synchronized (_mutexView)
    {
      // Clearing _url stops the HIDE_SPINNER that follows this load from putting the web layout on
      // screen.
      _url = null;
    }
    _webView.loadData(data, "text/html", "UTF-8");
  }

  private void _navigate(String url, boolean blocked)
  {
    // Each navigation restarts the global-id collection and takes its own blocked flag.
    _url = url;
    _blocked = blocked;
    _idsForGlobalId.clear();
    _webView.loadUrl(url);
    synchronized (_mutexView)
    {
      // The overlay is added only while the web layout is not on screen; once it is, a new URL
      // loads in place.
      if (!_webViewDisplayed)
      {
        _activity.addContentView(_relLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Backup timer that shows the close button after 6 s if the page has not finished by then.
        if (!_blocked)
          _handler.sendMessageDelayed(_handler.obtainMessage(SHOW_CLOSE_BUTTON), 6000);
      }
    }
  }

  private void _setUnlockConfiguration(int status, int code, String msg){
    _paywallResult = new Bundle();
    _paywallResult.putInt("status", status);
    // Worked cases: kSucceeded gives true; kCancelled or kFailed give true when unblocked and
    // false when blocked.
    _paywallResult.putBoolean("canProceed", status == kSucceeded || !_blocked);
    _paywallResult.putInt("code", code);
    _paywallResult.putString("msg", msg);
  }

  private void _navigateFromJni(String url, String checkpointContext, String actionData, boolean blocked, final long pointerOnComplete1, final long pointerOnComplete2)
  {
    // The two native pointers are passed back unchanged when the view closes, and the id map is
    // sent as JSON text such as {"a":"1"}.
    this.navigate(url, checkpointContext, actionData, blocked, new WebViewController.CompletionEvent() {
      @Override
      public void onFinished(int status, boolean canProceed, int errorCode, String msg, Map<String, String> idsForGlobalId)
      {
        JSONObject obj = new JSONObject(idsForGlobalId);
        String ids = obj.toString();
        BradeRoSdkLib.WebViewOnClosed(status, canProceed, errorCode, msg, ids, pointerOnComplete1, pointerOnComplete2);
      }
    });
  }

  /**
   * Expects {"cache":[{url, fileName, mimeType, encoding, ...}]} and keys each entry by its url,
   * so a duplicate url keeps the last entry. The map is cleared only after the cache array is
   * found; an error inside the loop leaves it partly filled and keeps the old _cachePath.
   */
  private static void _syncCacheDataFromJni(String jsonData, String cachePath) {
    synchronized (_mutex) {
      try {
        JSONObject json = new JSONObject(jsonData);
        JSONArray cache = json.getJSONArray("cache");
        _cacheData.clear();
        for (int i = 0; i < cache.length(); i++) {
          JSONObject entry = cache.getJSONObject(i);
          _cacheData.put(entry.getString("url"), entry);
        }
        _cachePath = cachePath;
      } catch (JSONException error) {
        Logger.error(_tag, error);
      }
    }
  }

  public WebViewController(Activity activity, boolean injectJS) {
    _activity = activity;
    _injectJS = injectJS;
    // All view work goes through this main-looper Handler, so messages run in the order they were
    // sent.
    _handler = new Handler(Looper.getMainLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        switch (msg.what)
        {
          case CREATE_WEBVIEW:
            WebViewController.this._createWebView();
            break;

          case NAVIGATE:
            // Both values come from the Bundle built by navigate.
            WebViewController.this._navigate(((Bundle) msg.obj).getString("url"), ((Bundle) msg.obj).getBoolean("blocked"));
            break;

          case LOAD_DATA:
            WebViewController.this._loadData(((Bundle) msg.obj).getString("data"));
            break;

          case CHANGE_CLOSE_BUTTON:
            WebViewController.this._changeCloseButton(((Bundle) msg.obj).getString("conf"));
            break;

          case HIDE_SPINNER:
          {
            synchronized(_mutexView)
            {
              // Runs only for the first finished page of a URL navigation; later finishes, or
              // finishes after inline HTML, do nothing.
              if (!_webViewDisplayed && _url != null)
              {
                // Remove the layout from any parent
                if (_relLayout.getParent() instanceof ViewGroup)
                  ((ViewGroup)_relLayout.getParent()).removeView(_relLayout);
                // Add a new view for the web view and the close button
                _activity.addContentView(_linLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Set the focus on the web view
                _webView.requestFocus();
                // Removes any button left from an earlier display before deciding whether to show
                // it again.
                _closeButton.removeFromView(); // Remove previous existing close button
                // Show the close button unless the web view is blocked
                if(!_blocked)
                  _closeButton.showFloatingActionButton();

                _webViewDisplayed = true;
              }
            }
            break;
          }

          case SHOW_CLOSE_BUTTON:
          {
            // Uses _mutex because _closeButtonChangedByJs is written under that lock from the JS
            // bridge thread.
            synchronized(_mutex)
            {
              if(!_closeButtonChangedByJs && !_blocked)
              {
                WebViewController.this._changeCloseButton("show");
              }
            }
            break;
          }

          case CLOSE:
            // Removes whichever layout is on screen, cancels the delayed close button and stops
            // loading; the completion event runs after the lock is released.
            synchronized(_mutexView)
            {
              _url = null;
              removeMessages(SHOW_CLOSE_BUTTON);
              _webView.stopLoading();
              if (_webViewDisplayed)
              {
                if (_linLayout.getParent() instanceof ViewGroup)
                  ((ViewGroup)_linLayout.getParent()).removeView(_linLayout);
              }
              else
              {
                if (_relLayout.getParent() instanceof ViewGroup)
                  ((ViewGroup)_relLayout.getParent()).removeView(_relLayout);
              }

              _closeButton.removeFromView();

              _webViewDisplayed = false;
            }

            if (_completionEvent != null)
            {
              // The payload is the _paywallResult Bundle queued by _close, so its keys match those
              // written in _setUnlockConfiguration.
              Bundle data = (Bundle)msg.obj;
              _completionEvent.onFinished(
                data.getInt("status"),
                data.getBoolean("canProceed"),
                data.getInt("code"),
                data.getString("msg"),
                _idsForGlobalId
              );
            }

            break;
          }
        }
    };

    // Queued last in the constructor so the views are built before any NAVIGATE or LOAD_DATA sent
    // afterwards.
    _handler.sendMessage(_handler.obtainMessage(CREATE_WEBVIEW));
  }

  public void clear()
  {
    Bundle stageBundle = new Bundle();
    // Loads a blank black page through LOAD_DATA, which also clears _url.
    stageBundle.putString("data", "<html><body style='background-color:black'></body></html>");
    _handler.sendMessage(_handler.obtainMessage(LOAD_DATA, stageBundle));
  }

  public void close()
  {
    _close();
  }

  public void dispatchCallback(long id, String params, String functionReference)
  {
    // For id 3 and params [null,{"a":1}] this yields window.bradero._internal.dispatch(3,
    // [null,{"a":1}]); params must already be a JSON array because dispatch spreads it into the
    // callback.
    String javaScript = String.format("window.bradero._internal.dispatch(%s, %s)", id, params);

    Logger.debug(_tag, "dispatchCallback: callback id: " + id + " (function: 'bradero." + functionReference + "()')");

    Handler handler = _handler;
    // Evaluation is posted because dispatchCallback is called from bridge threads and purchase
    // callbacks, and the WebView needs the main thread.
    handler.post(()-> {
      _webView.evaluateJavascript(javaScript, (r)->{
        Logger.debug(_tag, "dispatchCallback:^:^: JavaScript callback dispatched " +
          "(function: 'bradero." + functionReference + "()'; value: " + r + ")");
      });
    });
  }
       
  public void navigate(String url, String checkpointContext, String actionData, boolean blocked, CompletionEvent completionEvent)
  {
    // These fields are reset on the caller's thread before NAVIGATE is queued, so bridge calls for
    // the new page read the new context and action data.
    _completionEvent = completionEvent;
    _closeButtonChangedByJs = false;
    _paywallResult = null;
    _checkpointContext = checkpointContext;
    _actionData = actionData;

    Bundle stageBundle = new Bundle();
    stageBundle.putString("url", url);
    stageBundle.putBoolean("blocked", blocked);
    _handler.sendMessage(_handler.obtainMessage(NAVIGATE, stageBundle));
  }

  private void _close()
  {
    // Fills a cancelled result only when none has been recorded, so a result from unlock survives
    // a close from the button or back key.
    if(_paywallResult == null)
      _setUnlockConfiguration(kCancelled, 0, "");
    _handler.sendMessage(_handler.obtainMessage(CLOSE, _paywallResult));
  }
}
