package com.bradero.ghsdk;

import static com.bradero.ghsdk.CoreTestBase.jni;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.stubs.NativeCore;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Web view tests start where the native core starts them: the private JNI entry points. */
abstract class WebTestBase {
    static final String URL = "https://pages.example/paywall";
    Activity activity;
    WebViewController ctrl;
    WebView web;

    @Before
    public void start() {
        NativeCore.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.setMainActivity(activity);
    }

    /** Leaves the SDK's statics as found: no main activity, no purchases instance, no logging. */
    @After
    public void stop() throws Exception {
        Util.setMainActivity(null);
        Refl.setValueForPrivateStaticField(InAppPurchase.class, "_instance", null);
        Refl.setValueForPrivateStaticField(Logger.class, "_logLevel", 0);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception {
        Field f = WebViewController.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(ctrl);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** _createObjectFromJni then _navigateFromJni, as the native core calls them. */
    void open(boolean injectJS, String checkpoint, String action, boolean blocked) throws Exception {
        ctrl = (WebViewController) jni(WebViewController.class, "_createObjectFromJni", injectJS);
        jni(ctrl, "_navigateFromJni", URL, checkpoint, action, blocked, 7L, 8L);
        idle();
        web = get("_webView");
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /** The page starts and finishes loading, as the WebView reports it. */
    void load() {
        client().onPageStarted(web, URL, null);
        client().onPageFinished(web, URL);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(350));
    }

    static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        for (String c : NativeCore.calls())
            if (c.startsWith(prefix))
                found.add(c);
        return found;
    }

    /** A request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    String intercept(String url) {
        WebResourceResponse response = client().shouldInterceptRequest(web, request(url));
        return response == null ? null : Util.convertStreamToString(response.getData());
    }

    /** The page calls bradero.<method>: the JS bridge runs it on a thread of its own. Gives the JS evaluated last. */
    String page(String method, Object... args) throws Exception {
        Object api = get("_jsInterface");
        Throwable[] error = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                jni(api, method, args);
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        bridge.start();
        while (bridge.isAlive()) {
            idle();
            bridge.join(5);
        }
        idle();
        if (error[0] != null)
            throw new AssertionError(error[0]);
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
