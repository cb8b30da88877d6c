// Stand-in for Google UMP's FormError (com.google.android.ump, not served): the error a consent
// form reports when it cannot be shown.
package com.google.android.ump;

public class FormError {

    public static final int INVALID_OPERATION = 3;

    private final int _errorCode;
    private final String _message;

    public FormError(int errorCode, String message) {
        _errorCode = errorCode;
        _message = message;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getMessage() {
        return _message;
    }
}
