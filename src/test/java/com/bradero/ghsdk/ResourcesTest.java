/*
 * Checks that the ids exposed through BradeRoResources equal the generated R ids and resolve in
 * the Robolectric application: two strings are checked by their text and one drawable by its
 * intrinsic width of 64.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void shippedResourcesResolveAtTheIdsTheSdkNames() {
        Context context = RuntimeEnvironment.getApplication();

        // The two ids must be equal for code that uses BradeRoResources to reach the shipped
        // string.
        assertEquals(R.string.agree, BradeRoResources.string.agree);
        assertEquals("Agree", context.getText(R.string.agree).toString());
        assertEquals("Your privacy", context.getText(BradeRoResources.string.gdpr_consent_title).toString());

        Drawable close = context.getResources().getDrawable(BradeRoResources.drawable.ghsdk_abc_ic_clear_mtrl_alpha);
        assertNotNull(close);
        assertEquals(64, close.getIntrinsicWidth());
    }
}
