// Stand-in for Google UMP's UserMessagingPlatform (com.google.android.ump, not served): the app's
// consent information, and a privacy options form shown as a dialog when it is required. The
// user's choice there is kept as UMP keeps it: consent OBTAINED and the IAB TCF values under the
// IABTCF_ keys of the default shared preferences.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public static void showPrivacyOptionsForm(final Activity activity,
                                              final ConsentForm.OnConsentFormDismissedListener listener) {
        final ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(
                    new FormError(FormError.INVALID_OPERATION, "Privacy options form is not required."));
            return;
        }

        DialogInterface.OnClickListener choice = (dialog, which) -> {
            boolean consent = which == DialogInterface.BUTTON_POSITIVE;
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putInt("IABTCF_gdprApplies", 1)
                    .putString("IABTCF_PurposeConsents", consent ? "1111111111" : "0000000000")
                    .apply();
            info.update(ConsentInformation.ConsentStatus.OBTAINED, info.getPrivacyOptionsRequirementStatus());
        };
        new AlertDialog.Builder(activity)
                .setTitle("Privacy options")
                .setPositiveButton("Consent", choice)
                .setNegativeButton("Do not consent", choice)
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }
}
