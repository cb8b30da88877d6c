// Stand-in for Google UMP's ConsentInformation (com.google.android.ump, not served): the consent
// status and privacy-options requirement that UMP keeps per app. Both start UNKNOWN, as on a new
// install; update() stands in for what a consent info update from Google's servers would bring.
package com.google.android.ump;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED,
        REQUIRED,
        UNKNOWN
    }

    private final SharedPreferences _prefs;

    ConsentInformation(Context context) {
        _prefs = context.getSharedPreferences("ump-stand-in", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return _prefs.getInt("consentStatus", ConsentStatus.UNKNOWN);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(
                _prefs.getString("privacyOptions", PrivacyOptionsRequirementStatus.UNKNOWN.name()));
    }

    public void update(int consentStatus, PrivacyOptionsRequirementStatus privacyOptions) {
        _prefs.edit().putInt("consentStatus", consentStatus).putString("privacyOptions", privacyOptions.name()).apply();
    }
}
