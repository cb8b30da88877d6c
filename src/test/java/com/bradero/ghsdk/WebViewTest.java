package com.bradero.ghsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradero.ghsdk.stubs.NativeCore;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCore.class)
public class WebViewTest extends WebTestBase {

    @Test
    public void navigateShowsSpinnerThenPageAndClosesToNative() throws Exception {
        open(false, "", "", false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View spinnerLayer = get("_relLayout");
        View page = get("_linLayout");
        assertSame(content, spinnerLayer.getParent());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        load();
        assertNull(spinnerLayer.getParent());
        assertSame(content, page.getParent());
        FloatingActionButton button = get("_closeButton");
        assertFalse(button.isHidden());

        button.performClick();
        idle();
        assertNull(page.getParent());
        assertNull(button.getParent());
        assertEquals(Arrays.asList("WebViewOnClosed(1, true, 0, , {}, 7, 8)"), calls("WebViewOnClosed"));
    }

    /** The back key released, handed to the web view's key listener as View.dispatchKeyEvent does. */
    static boolean back(View v) throws Exception {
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
        open(true, "", "", false);
        FloatingActionButton button = get("_closeButton");
        idleFor(5900);
        assertTrue(button.isHidden());
        idleFor(100);
        assertFalse(button.isHidden());
        assertTrue(back(web));
        idle();
        assertNull(button.getParent());
        open(false, "", "", false);
        button = get("_closeButton");
        ctrl.close(); // closed before the 6 s: no stray button afterwards
        idleFor(6000);
        assertNull(button.getParent());
        assertEquals(2, calls("WebViewOnClosed(1, true").size());

        open(true, "", "", false);
        button = get("_closeButton");
        call(get("_jsInterface"), "closeButton", "hide");
        idleFor(6000);
        assertTrue(button.isHidden());

        open(true, "", "", true);
        button = get("_closeButton");
        idleFor(6000);
        load();
        call(get("_jsInterface"), "closeButton", "show");
        idle();
        assertTrue(button.isHidden());
        assertFalse(back(web));
        button.performClick();
        idle();
        assertEquals(2, calls("WebViewOnClosed").size());
    }

    @Test
    public void unlockResultGivesCanProceed() throws Exception {
        open(true, "", "", true);
        Object js = get("_jsInterface");
        call(js, "cancel");
        idle();
        call(ctrl, "_navigateFromJni", URL, "", "", true, 7L, 8L);
        idle();
        call(js, "setGlobalIdConfiguration", "[{\"name\":\"player\",\"value\":\"p1\"}]");
        call(js, "unlock", "paid");
        idle();
        assertTrue(calls("WebViewOnClosed").size() == 1);
        call(js, "closeWebview");
        idle();
        call(ctrl, "_navigateFromJni", URL, "", "", false, 7L, 8L);
        idle();
        call(js, "failed", 5);
        idle();
        call(ctrl, "_navigateFromJni", URL, "", "", true, 7L, 8L);
        idle();
        ctrl.close(); // the last navigation's own result, not the one before
        idle();
        call(ctrl, "_navigateFromJni", URL, "", "", true, 7L, 8L);
        idle();
        call(js, "done", "ok");
        idle();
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
        assertTrue(shadowOf(web).getLastLoadData().data.contains("background-color:black"));
        load(); // a cleared page is no navigation: the spinner stays
        assertNotNull(((View) get("_relLayout")).getParent());
    }
}
