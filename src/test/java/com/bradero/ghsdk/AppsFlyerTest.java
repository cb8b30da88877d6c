/*
 * Calls each AppsFlyer entry point once with a real activity. The Info-level lines written under
 * the appsflyer tag show that each call got through, because an exception would add an error line
 * instead. The log level and main activity are static, so tearDown sets them back to None and null
 * to keep them from reaching later tests.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.stubs.NativeCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the native core's AppsFlyer calls reach the real AppsFlyer SDK (no dev key is set, so it sends nothing). */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    @After
    public void tearDown() throws Exception {
        Refl.setValueForPrivateStaticField(Logger.class, "_logLevel", Types.LogLevel.None.toInt());
        Util.setMainActivity(null);
    }

    @Test
    public void eachCallReachesAppsFlyer() throws Exception {
        Refl.setValueForPrivateStaticField(Logger.class, "_logLevel", Types.LogLevel.Debug.toInt()); // the native side's part
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.setMainActivity(activity);
        // Cleared after the activity setup, so only calls made by the AppsFlyer methods below are
        // recorded.
        NativeCore.clear();

        AppsFlyer.trackEvent("level_up", Map.of("level", 3));
        AppsFlyer.trackInitiatedCheckout("gems", 1.99, "EUR");
        // trackPurchase writes no line under this tag, so five tracking calls give four expected
        // lines.
        AppsFlyer.trackPurchase("gems", 1.99, "EUR", "receipt");
        AppsFlyer.trackBackendError("iap", "https://127.0.0.1/", "timeout", 504, 2, 4000);
        AppsFlyer.validateAndTrackInAppPurchase(activity, "key", "c2ln", "{}", "1.99", "EUR");
        // The version string comes from the AppsFlyer library itself.
        assertEquals("6.13.0", AppsFlyer.getSdkVersion());

        List<String> lines = new ArrayList<>(); // any exception would add an error line
        // Matching ', appsflyer, ' drops lines from other tags, such as those written during
        // setup.
        for (String call : NativeCore.calls())
            if (call.contains(", appsflyer, "))
                lines.add(call);
        assertEquals(List.of("LoggerLog(4, appsflyer, trackEvent: level_up - data: {level=3})",
                "LoggerLog(4, appsflyer, trackInitiatedCheckout method invoked: product=gems, price=1.99, currency=EUR)",
                "LoggerLog(4, appsflyer, trackBackendError method invoked: module=iap, url=https://127.0.0.1/, last_error=timeout, "
                        + "last_http_code=504, next_retry_number=2, next_retry_wait_ms=4000)",
                "LoggerLog(4, appsflyer, validateAndTrackInAppPurchase method invoked: purchaseData={}, signature=c2ln, price=1.99, currency=EUR)"),
                lines);
    }
}
