/*
 * Drives WebViewController through the entry points the native core uses, by way of WebTestBase's
 * open, load, page and intercept helpers, and checks what it reports back as WebViewOnClosed and
 * the other calls NativeCore records. Robolectric's main looper is advanced by hand with idle and
 * idleFor, so posted UI work and timed steps such as the close-button delay run at chosen moments.
 * Several tests reopen more than once within one test, so recorded call counts add up across those
 * reopenings.
 */
package com.bradero.ghsdk;

import static com.bradero.ghsdk.CoreTestBase.jni;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradero.ghsdk.stubs.NativeCore;
import com.bradero.ghsdk.stubs.PlayStoreBilling;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends WebTestBase {

    @Test
    public void navigateShowsSpinnerThenPageAndClosesToNative() throws Exception {
        open(false, "", "", false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View spinnerLayer = get("_relLayout");
        View page = get("_linLayout");
        // Before the page has loaded, only the spinner layer is attached to the activity's content
        // view.
        assertSame(content, spinnerLayer.getParent());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        load();
        // A finished load swaps the layers: the spinner layer is detached, and the page layout and
        // the close button are added to the content view.
        assertNull(spinnerLayer.getParent());
        assertSame(content, page.getParent());
        FloatingActionButton button = get("_closeButton");
        assertFalse(button.isHidden());
        assertSame(content, button.getParent());

        button.performClick();
        idle();
        assertNull(page.getParent());
        assertNull(button.getParent());
        // 7 and 8 echo the two longs that open passes to _navigateFromJni. Result 1 with true is
        // what a plain close of an unblocked page reports, against 0 for unlock and 2 for failed
        // in unlockResultGivesCanProceed.
        assertEquals(Arrays.asList("WebViewOnClosed(1, true, 0, , {}, 7, 8)"), calls("WebViewOnClosed"));
    }

    /** The back key released, handed to the web view's key listener as View.dispatchKeyEvent does. */
    static boolean back(View v) throws Exception {
        // The listener is read from View's private mListenerInfo because View has no public getter
        // for its OnKeyListener; the return value is the listener's own, true when it consumed the
        // key.
        java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(v);
        java.lang.reflect.Field key = listeners.getClass().getDeclaredField("mOnKeyListener");
        key.setAccessible(true);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        return ((View.OnKeyListener) key.get(listeners)).onKey(v, KeyEvent.KEYCODE_BACK, up);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void closeButtonShowsAfterSixSecondsUnlessBlockedOrSetByJs() throws Exception {
        // With injectJS true and no load at all, the button appears at the 6000 ms mark, over the
        // spinner, and a click on it closes the controller.
        open(true, "", "", false);
        FloatingActionButton button = get("_closeButton");
        idleFor(5900);
        assertTrue(button.isHidden());
        idleFor(100);
        assertFalse(button.isHidden()); // over the spinner layer
        button.performClick();
        idle();
        assertNull(button.getParent());
        open(false, "", "", false);
        button = get("_closeButton");
        ctrl.close(); // closed before the 6 s: no stray button afterwards
        idleFor(6000);
        assertNull(button.getParent());
        open(false, "", "", false);
        load();
        // On a loaded, unblocked page the back key is consumed and closes, giving the third (1,
        // true) report after the button click and the early close.
        assertTrue(back(web));
        idle();
        assertEquals(3, calls("WebViewOnClosed(1, true").size());

        open(true, "", "", false);
        button = get("_closeButton");
        // JS hiding the button before the 6 s mark keeps it hidden past that mark.
        page("closeButton", "hide");
        idleFor(6000);
        assertTrue(button.isHidden());

        // A blocked page keeps the button hidden even when JS asks to show it, and neither back
        // nor a click closes it; the count therefore stays at 3.
        open(true, "", "", true);
        button = get("_closeButton");
        idleFor(6000);
        load();
        page("closeButton", "show");
        idle();
        assertTrue(button.isHidden());
        assertFalse(back(web));
        button.performClick();
        idle();
        assertEquals(3, calls("WebViewOnClosed").size());
    }

    @Test
    public void unlockResultGivesCanProceed() throws Exception {
        open(true, "", "", true);
        page("cancel");
        idle();
        // Reopening on the same controller; blocked true makes a close without unlock report false
        // as its second argument.
        jni(ctrl, "_navigateFromJni", URL, "", "", true, 7L, 8L);
        idle();
        page("setGlobalIdConfiguration", "[{\"name\":\"player\",\"value\":\"p1\"}]");
        page("unlock", "paid");
        idle();
        // unlock only records its result; nothing is reported until the page calls closeWebview,
        // so only the earlier cancel has been reported at this point.
        assertTrue(calls("WebViewOnClosed").size() == 1);
        page("closeWebview");
        idle();
        jni(ctrl, "_navigateFromJni", URL, "", "", false, 7L, 8L);
        idle();
        page("failed", 5);
        idle();
        jni(ctrl, "_navigateFromJni", URL, "", "", true, 7L, 8L);
        idle();
        ctrl.close(); // the last navigation's own result, not the one before
        idle();
        jni(ctrl, "_navigateFromJni", URL, "", "", true, 7L, 8L);
        idle();
        page("done", "ok");
        idle();
        // Traced in order: cancel on a blocked page gives (1, false); unlock then closeWebview
        // gives (0, true) with the unlock text and the global ids as a JSON object; failed 5 gives
        // (2, true, 5); the early close gives (1, false); done gives (0, true) with its text.
        assertEquals(Arrays.asList("WebViewOnClosed(1, false, 0, , {}, 7, 8)",
                "WebViewOnClosed(0, true, 0, paid, {\"player\":\"p1\"}, 7, 8)",
                "WebViewOnClosed(2, true, 5, , {}, 7, 8)",
                "WebViewOnClosed(1, false, 0, , {}, 7, 8)",
                "WebViewOnClosed(0, true, 0, ok, {}, 7, 8)"), calls("WebViewOnClosed"));
    }

    @Test
    public void clearLoadsABlankPage() throws Exception {
        open(false, "", "", false);
        ctrl.clear();
        idle();
        // clear loads inline HTML through loadData rather than a URL; the black background is the
        // marker checked.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("background-color:black"));
        load(); // a cleared page is no navigation: the spinner stays
        assertNotNull(((View) get("_relLayout")).getParent());
    }

    /**
     * One cache entry as _syncCacheDataFromJni reads it: the URL it answers, the encoding and MIME
     * type of the response, and the file name, found in the directory passed alongside.
     */
    static final String ENTRY = "{\"url\":\"https://cdn.example/a.js\",\"encoding\":\"utf-8\","
            + "\"mimeType\":\"text/javascript\",\"fileName\":\"a.js\"}";

    void syncCache() throws Exception {
        File dir = activity.getCacheDir();
        Files.write(new File(dir, "a.js").toPath(), "var a = 1;".getBytes("UTF-8"));
        // The sync is a static call made before open creates the controller, and the controller
        // opened afterwards answers from the synced entries.
        jni(WebViewController.class, "_syncCacheDataFromJni", "{\"cache\":[" + ENTRY + "]}", dir.getPath());
        open(false, "", "", false);
    }

    @Test
    public void syncedCacheAnswersCachedUrls() throws Exception {
        syncCache();
        // An intercepted response carries the entry's MIME type and the file's contents; a URL
        // without an entry gets null, which leaves the web view to fetch it itself.
        assertEquals("text/javascript", client().shouldInterceptRequest(web, request("https://cdn.example/a.js")).getMimeType());
        assertEquals("var a = 1;", intercept("https://cdn.example/a.js"));
        assertNull(intercept("https://cdn.example/b.js"));
    }

    @Test
    public void devUrlsAnswerJsonp() throws Exception {
        syncCache();
        String dev = "https://localhost.sdk.vendor.example/dev/";
        // Dev URLs are answered as JSONP wrapped in the function named by callback, here f. get
        // with action=cache gives the synced entries as an array; set with action=cache answers
        // true and clears through the native UrlCacheManagerClear.
        assertEquals("f ([" + new org.json.JSONObject(ENTRY) + "])", intercept(dev + "get?action=cache&callback=f"));
        assertEquals("f ({ \"result\": true })", intercept(dev + "set?action=cache&callback=f"));
        assertEquals(1, calls("UrlCacheManagerClear").size());

        BradeRoSdkLib.LoggerLog(2, "game", "hello");
        // The log query is answered over plain http too; the answer holds the line logged just
        // before, and the query's parameters reach the native LoggerGetLogs as a JSON object.
        assertEquals("f ([{\"level\":2,\"tag\":\"game\",\"message\":\"hello\"}])",
                intercept("http://localhost.sdk.vendor.example/dev/get?action=logs&tag=game&callback=f"));
        assertEquals(Arrays.asList("LoggerGetLogs({\"action\":\"logs\",\"tag\":\"game\",\"callback\":\"f\"})"),
                calls("LoggerGetLogs"));

        PlayStoreBilling store = new PlayStoreBilling();
        new PlayStoreInAppPurchase(store);
        // set with action=purchases is asked only after an InAppPurchase instance exists and has
        // been initialized; WebTestBase.stop clears that instance afterwards.
        jni(InAppPurchase.class, "_initializeFromJNI", store.getPublicKey());
        idle();
        assertEquals("f ({ \"result\": true })", intercept(dev + "set?action=purchases&callback=f"));

        // Errors are JSONP as well, with result false and a message, for a missing action
        // parameter and for an action the handler does not know.
        assertEquals("f ({ \"result\": false, \"message\": \"Missing 'action' parameter\" })", intercept(dev + "get?callback=f"));
        assertEquals("f ({ \"result\": false, \"message\": \"Unknown action x\" })", intercept(dev + "set?action=x&callback=f"));
    }

    @Test
    public void externalSchemesSslErrorsAndAlerts() throws Exception {
        open(false, "", "", false);
        // A market URL and a URL carrying forceopenindefaultbrowser=yes both go to the system as
        // ACTION_VIEW intents with the URL as data, instead of loading in the web view.
        for (String url : new String[] { "market://details?id=game", "https://shop.example/?forceopenindefaultbrowser=yes" }) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // Other https URLs are also reported as overridden, but the controller loads them into the
        // same web view itself and starts no activity.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://pages.example/next")));
        assertEquals("https://pages.example/next", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        boolean[] done = new boolean[2];
        // The SSL error is answered with cancel, so the load of the untrusted page does not go on.
        client().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                done[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
        assertTrue(done[0]);

        // onJsAlert returns true and shows the message in its own dialog; the positive button
        // confirms the JsResult, which the lambda records in done[1].
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, URL, "Hello", new JsResult(r -> done[1] = true)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(done[1]);
    }
}
