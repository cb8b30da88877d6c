package com.bradero.ghsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradero.ghsdk.stubs.NativeCore;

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
}
