// Stand-in for Google UMP's ConsentForm (com.google.android.ump, not served): only the dismissed
// listener that the SDK's reflection/ump/UMP hands to UserMessagingPlatform.showPrivacyOptionsForm.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
