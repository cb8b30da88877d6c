// Stand-in for AdMob's AdError (the AdMob SDK is not served): code, message and domain of an error.
package com.google.android.gms.ads;

public class AdError {
    private final int _code;
    private final String _message;
    private final String _domain;

    public AdError(int code, String message, String domain) {
        _code = code;
        _message = message;
        _domain = domain;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + _code + " (" + _domain + "): " + _message;
    }
}
