/*
 * Exercises GDPRConsent and its two dialog fragments under Robolectric, checking dialog texts
 * against string resources and the native calls NativeCore records. shown idles the main looper
 * first so a posted dialog is on screen, and yields only a dialog that is still showing. reset
 * runs both before and after each test, clearing recorded calls, the log level and the main
 * activity, because GDPRConsent is reached through its getInstance singleton and would otherwise
 * carry state between tests.
 */
package com.bradero.ghsdk.gdpr;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.R;
import com.bradero.ghsdk.Util;
import com.bradero.ghsdk.stubs.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDPRConsentTest {
    @Before
    @After
    public void reset() {
        NativeCore.clear();
        ReflectionHelpers.setStaticField(Logger.class, "_logLevel", 0);
        Util.setMainActivity(null);
    }

    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void declineAsksAgainAndAgreeGrantsConsent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Util.setMainActivity(activity);
        GDPRConsent.getInstance().requestConsent();
        AlertDialog consent = shown();
        assertEquals(text(R.string.gdpr_consent_title), shadowOf(consent).getTitle().toString());
        assertEquals(text(R.string.gdpr_consent_message), message(consent));
        assertEquals(text(R.string.disagree), consent.getButton(BUTTON_NEGATIVE).getText().toString());

        consent.getButton(BUTTON_NEGATIVE).performClick();
        AlertDialog decline = shown();
        assertEquals(text(R.string.disagree_optIn), message(decline));
        // Disagreeing reports nothing to the native core; it only replaces the consent dialog with
        // the decline dialog.
        assertEquals(Arrays.asList(), NativeCore.calls());

        // The decline dialog's positive button brings the consent dialog back; only agreeing there
        // reports OnConsentGranted and leaves no dialog showing.
        decline.getButton(BUTTON_POSITIVE).performClick();
        AlertDialog again = shown();
        assertEquals(text(R.string.gdpr_consent_message), message(again));
        again.getButton(BUTTON_POSITIVE).performClick();
        assertNull(shown());
        assertEquals(Arrays.asList("OnConsentGranted()"), NativeCore.calls());
    }

    @Test
    public void unusableActivityIsLoggedAndRetriedAfterTwoSeconds() {
        Util.setMainActivity(null);
        ReflectionHelpers.setStaticField(Logger.class, "_logLevel", 2);
        GDPRConsent.getInstance().requestConsent();
        assertNull(shown());
        // With no main activity no dialog appears, and the failure is recorded as a level-2
        // LoggerLog under the GDPRConsent tag.
        assertTrue(NativeCore.calls().get(0).startsWith("LoggerLog(2, GDPRConsent, requestConsent: Activity is not available"));

        Util.setMainActivity(Robolectric.setupActivity(Activity.class));
        // The retry fires 2 s after the failed request: nothing is shown at 1.8 s, the dialog is
        // at 2 s, using the main activity set in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shown().getButton(BUTTON_POSITIVE).performClick();
        // Idles once more so the work posted by the agree click has run before the last recorded
        // call is checked.
        shown();
        assertEquals("OnConsentGranted()", NativeCore.calls().get(NativeCore.calls().size() - 1));
    }

    @Test
    public void androidxDialogsReportEachButtonToTheirListeners() {
        FragmentActivity app = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> got = new ArrayList<>();
        // ConsentDialog reports true for its positive button and false for its negative;
        // DeclineDialog's positive button calls its dismissed listener, and all three fragments
        // are removed afterwards.
        for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            ConsentDialog consent = new ConsentDialog();
            consent.setOnUserOptionListener(optIn -> got.add("option " + optIn));
            consent.show(app.getSupportFragmentManager(), "consent");
            shown().getButton(button).performClick();
        }
        DeclineDialog decline = new DeclineDialog();
        decline.setOnDialogDismissedListener(() -> got.add("dismiss"));
        decline.show(app.getSupportFragmentManager(), "decline");
        AlertDialog dialog = shown();
        assertEquals(text(R.string.disagree_optIn), message(dialog));
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertNull(shown());
        assertEquals(Arrays.asList("option true", "option false", "dismiss"), got);
        assertEquals(0, app.getSupportFragmentManager().getFragments().size());
    }
}
