/*
 * Checks that AppRating.showRatePrompt reports its outcome to the native side as one
 * JNIOnCompleted call whose first argument is the id it was given. Each test starts with no
 * recorded calls and a fresh main activity, and clears the activity afterwards.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bradero.ghsdk.stubs.NativeCore;
import com.google.android.play.core.review.ReviewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {
    @Before
    public void setUp() {
        NativeCore.clear();
        Util.setMainActivity(Robolectric.setupActivity(Activity.class));
    }

    @After
    public void tearDown() {
        Util.setMainActivity(null);
    }

    @Test
    public void reviewFlowCompletesWithSuccess() {
        AppRating.showRatePrompt(7);
        // The review flow completes through main-looper tasks, so nothing is recorded until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("JNIOnCompleted(7, 0, 0, 1, )"), NativeCore.calls());
    }

    @Test
    public void failedRequestGivesUnknownWithItsErrorCode() {
        // Makes the next review request fail with code -2, which the expected message carries at
        // its end.
        ReviewManager.failNextRequest(-2);
        AppRating.showRatePrompt(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("JNIOnCompleted(8, 0, 0, 0, Error trying to show the in-app review dialog. Error code: -2)"),
                NativeCore.calls());
    }
}
