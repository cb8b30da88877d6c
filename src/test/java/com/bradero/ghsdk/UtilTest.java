/*
 * Tests Util's device, app and locale getters, the advertising id, the launching of URLs, the
 * store and the GH app, and the base64 and stream helpers under Robolectric. mainActivity() builds
 * an activity and registers it with Util; several getters and launches only work after it.
 * Launches are checked through ShadowApplication's queue of started activities, with
 * package-manager entries added so that intents resolve.
 */
package com.bradero.ghsdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.util.Locale;

/** Jobs 8, 9 and 11: device, app and locale facts, ad id, opening URLs, the store and the GH app, base64 and streams. */
public class UtilTest extends CoreTestBase {
    private Activity mainActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.setMainActivity(activity);
        return activity;
    }

    @Test
    public void factsForNative() throws Exception {
        // Before a main activity is registered, these getters return empty strings.
        assertEquals("", Util.getAppId());
        assertEquals("", Util.getAppVersion());
        assertEquals("", Util.getDeviceId());
        // Editing the mutable package info lets the version name and code show up as "1.2" and
        // "12".
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.2";
        info.versionCode = 12;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        mainActivity();

        assertEquals("ANDROID", Util.getPlatform());
        assertEquals("35", Util.getApiLevel());
        assertEquals(Build.MODEL, Util.getDeviceModel());
        assertEquals("dev-1", Util.getDeviceId());
        assertEquals("com.bradero.ghsdk", Util.getAppId());
        assertEquals("1.2", Util.getAppVersion());
        assertEquals("12", Util.getAppBuildNumber());
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally, even when an assertion
        // fails.
        try {
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals("ca", Util.getCurrentCountryCode());
            assertEquals("fr", Util.getCurrentLanguageCode());
            assertEquals("CAD", Util.getCurrentCurrency());
            Locale.setDefault(Locale.GERMAN);
            // GERMAN has no country, so the country code is empty and the currency lookup is
            // expected to throw IllegalArgumentException.
            assertEquals("", Util.getCurrentCountryCode());
            assertThrows(IllegalArgumentException.class, Util::getCurrentCurrency);
        } finally {
            Locale.setDefault(locale);
        }

        // Both calls on the worker thread must return the same 36-character id.
        assertEquals("", Util.getAdId()); // refused on the main thread
        String[] ids = new String[2];
        Thread worker = new Thread(() -> {
            ids[0] = Util.getAdId();
            ids[1] = Util.getAdId();
        });
        worker.start();
        worker.join();
        assertEquals(36, ids[0].length());
        assertEquals(ids[0], ids[1]);
    }

    @Test
    public void opensUrlStoreAndGhApp() throws Exception {
        // Without a main activity nothing can be launched, so both calls return false.
        assertFalse(Util.openUrl("https://a.test/x"));
        assertFalse(Util.openGHApp());
        mainActivity();
        ShadowApplication started = shadowOf(app);

        assertTrue(Util.openUrl("https://a.test/x"));
        Intent browser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://a.test/x", browser.getDataString());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        started.checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.game";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), handler("browser"));
        Util.showAppInStore("com.game");
        assertEquals(web, started.getNextStartedActivity().getDataString());
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.game")), handler("store"));
        Util.showAppInStore("com.game");
        Intent store = started.getNextStartedActivity();
        assertEquals("market://details?id=com.game", store.getDataString());
        // The store intent is launched with FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Still false before ghApp() and a launcher activity for GH_APP_ID are registered.
        assertFalse(Util.openGHApp());
        ghApp();
        ComponentName ghMain = new ComponentName(Util.GH_APP_ID, Util.GH_APP_ID + ".Main");
        packages.addActivityIfNotPresent(ghMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(ghMain, launcher);
        assertTrue(Util.openGHApp());
        Intent gh = started.getNextStartedActivity();
        assertEquals(ghMain, gh.getComponent());
        assertNotEquals(0, gh.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Builds the resolve entry that makes addResolveInfoForIntent treat an intent as handled by
     * packageName.
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".View";
        return info;
    }

    @Test
    public void decodesStrictBase64AndReadsStreams() {
        // Decoding is strict: an embedded newline, a '_' character and the last input each give an
        // empty string instead of a partial result.
        assertEquals("Zoë", Util.decodeBase64("Wm/Dqw=="));
        assertEquals("", Util.decodeBase64("Wm/D\nqw=="));
        assertEquals("", Util.decodeBase64("Wm_Dqw=="));
        assertEquals("", Util.decodeBase64("/w=="));
        assertEquals("a\nb c", Util.convertStreamToString(new ByteArrayInputStream("a\nb c".getBytes(UTF_8))));
        // An empty stream reads as an empty string.
        assertEquals("", Util.convertStreamToString(new ByteArrayInputStream(new byte[0])));
    }
}
