// Stand-in for AdMob's ResponseInfo (the AdMob SDK is not served): the extras of a served ad,
// among them its mediation group name.
package com.google.android.gms.ads;

import android.os.Bundle;

public class ResponseInfo {
    private final Bundle _responseExtras;

    ResponseInfo(Bundle responseExtras) {
        _responseExtras = responseExtras;
    }

    public Bundle getResponseExtras() {
        return _responseExtras;
    }
}
