/*
 * Tests SDK startup through BradeRoSDKProvider, the forwarding of the main activity's lifecycle to
 * native, and shared storage served through the provider's content URI. CoreTestBase supplies app,
 * ghApp(), providerInfo(), setStatic, jni and calls, where calls returns the recorded native calls
 * that start with a given prefix. SharedStorage keeps a static _instance, and Util.checkIsGHApp
 * sets which app the SDK believes it runs in. The tests reset both before each phase, so state
 * picked up under one context does not carry into the next.
 */
package com.bradero.ghsdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.appset.AppSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.Callable;

/** Jobs 1-4: SDK start, lifecycle forwarding, shared storage served by the GH app and used from native. */
public class SdkStartTest extends CoreTestBase {
    /**
     * The only path the provider serves; the same URI with a segment appended gets null from
     * insert, query and getType.
     */
    private static final Uri URI = Uri.parse("content://" + BradeRoSDKProvider.AUTHORITY + "/sharedStorage");

    @Test
    public void androidCreatingTheProviderStartsTheSdk() {
        // Resets the loaded-library flag and the cached app set id, so the assertions show that
        // creating the provider alone loads the library and fetches the id.
        setStatic(BradeRoSdkLib.class, "_nativeLibLoaded", false);
        Platform.setCachedAppSetId("");
        Robolectric.setupContentProvider(BradeRoSDKProvider.class, BradeRoSDKProvider.AUTHORITY);
        // Idling runs startup work posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Util.isGHApp());
        assertTrue(BradeRoSdkLib.isNativeLibLoaded());
        assertEquals(AppSet.getClient(app).getAppSetIdInfo().getResult().getId(), Util.getAppSetId());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An activity built after startup becomes the main activity that Util reports.
        assertSame(activity, Util.getMainActivity());
    }

    @Test
    public void mainActivityLifecycleReachesNativeAlsoAfterRecreation() {
        Robolectric.setupContentProvider(BradeRoSDKProvider.class, BradeRoSDKProvider.AUTHORITY);
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        // This second activity's whole lifecycle records nothing; only the main activity is
        // forwarded.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        main.pause().resume().pause().stop().destroy();
        ActivityController<Activity> recreated = Robolectric.buildActivity(Activity.class).setup();
        assertSame(recreated.get(), Util.getMainActivity());
        recreated.pause();

        // Expected order: the main activity's pause, resume, pause and stop, then the recreated
        // activity's resume and pause, with no entry for destroy.
        assertEquals(asList("AppLifecyclePause()", "AppLifecycleResume()", "AppLifecyclePause()", "AppLifecycleStop()",
                "AppLifecycleResume()", "AppLifecyclePause()"), calls("AppLifecycle"));
    }

    @Test
    public void ghAppServesSharedStorageAndRefusesEachMistake() throws Exception {
        BradeRoSDKProvider provider = new BradeRoSDKProvider();
        // Attaching with the GH app's context is what makes this provider accept requests.
        provider.attachInfo(ghApp(), providerInfo());
        ShadowContentResolver.registerProviderInternal(BradeRoSDKProvider.AUTHORITY, provider);
        setStatic(SharedStorage.class, "_instance", null);
        ContentResolver resolver = app.getContentResolver();
        ContentValues value = values("k", "{\"a\":\"é\"}");

        // A successful insert returns the same URI it was given.
        assertEquals(URI, resolver.insert(URI, value));
        try (Cursor cursor = resolver.query(URI, new String[] {"k"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("{\"a\":\"é\"}", cursor.getString(0));
        }
        assertEquals("application/json", resolver.getType(URI));
        ContentValues two = values("k", "1");
        two.put("j", "2");
        // A null value set, two keys, a null key and an empty key are each refused with null.
        for (ContentValues bad : new ContentValues[] {null, two, values(null, "1"), values("", "1")})
            assertNull(resolver.insert(URI, bad));
        // Projections are held to the same rule: exactly one non-empty column name, or null comes
        // back.
        for (String[] bad : new String[][] {null, {"k", "j"}, {null}, {""}})
            assertNull(resolver.query(URI, bad, null, null, null));
        Uri wrong = Uri.withAppendedPath(URI, "x");
        assertNull(resolver.insert(wrong, value));
        assertNull(resolver.query(wrong, new String[] {"k"}, null, null, null));
        assertNull(resolver.getType(wrong));
        // Delete and update are not served and report 0 rows.
        assertEquals(0, resolver.delete(URI, null, null));
        assertEquals(0, resolver.update(URI, value, null, null));
        // Once the SDK believes it runs in the game app, the same provider refuses every request.
        Util.checkIsGHApp(app);
        assertNull(resolver.insert(URI, value));
        assertNull(resolver.query(URI, new String[] {"k"}, null, null, null));
        assertNull(resolver.getType(URI));

        // Only the accepted insert and query reached native; refused calls record nothing.
        assertEquals(asList("SharedStorageSetJSONObject(k, {\"a\":\"é\"})", "SharedStorageGetJSONObject(k)"),
                calls("SharedStorage"));
    }

    @Test
    public void sharedStorageFromNativeInTheGhAppAndInAGame() throws Exception {
        Context gh = ghApp();
        Util.checkIsGHApp(gh);
        setStatic(SharedStorage.class, "_instance", null);
        // Inside the GH app, the native entry points read and write storage directly.
        jni(SharedStorage.class, "_setJSONObjectFromJNI", "k", "1");
        assertEquals("1", jni(SharedStorage.class, "_getJSONObjectFromJNI", "k"));

        // The GH app's provider serves in the GH app's process, with that app's own SDK state.
        BradeRoSDKProvider ghProvider = new BradeRoSDKProvider() {
            <T> T inGhApp(Callable<T> call) {
                // Each call runs as the GH app with a fresh SharedStorage, and the finally block
                // switches back to the game so the game side keeps its own state.
                try {
                    Util.checkIsGHApp(gh);
                    setStatic(SharedStorage.class, "_instance", null);
                    return call.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    Util.checkIsGHApp(app);
                    setStatic(SharedStorage.class, "_instance", null);
                }
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return inGhApp(() -> super.insert(uri, values));
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return inGhApp(() -> super.query(uri, projection, selection, args, order));
            }
        };
        ghProvider.attachInfo(gh, providerInfo());
        ShadowContentResolver.registerProviderInternal(BradeRoSDKProvider.AUTHORITY, ghProvider);
        // The game side is restored, so the next calls go through the content resolver to
        // ghProvider.
        Util.checkIsGHApp(app);
        setStatic(SharedStorage.class, "_instance", null);
        Util.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        jni(SharedStorage.class, "_setJSONObjectFromJNI", "g", "2");
        assertEquals("2", jni(SharedStorage.class, "_getJSONObjectFromJNI", "g"));
        // A key never set reads as null.
        assertNull(jni(SharedStorage.class, "_getJSONObjectFromJNI", "none"));

        // All five native calls appear, the last three made through the provider in the GH app's
        // context.
        assertEquals(asList("SharedStorageSetJSONObject(k, 1)", "SharedStorageGetJSONObject(k)",
                "SharedStorageSetJSONObject(g, 2)", "SharedStorageGetJSONObject(g)", "SharedStorageGetJSONObject(none)"),
                calls("SharedStorage"));
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }
}
