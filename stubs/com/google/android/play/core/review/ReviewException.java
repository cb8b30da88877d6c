// Stand-in for Google Play's in-app review ReviewException (com.google.android.play.core.review):
// the failure of a review request, carrying the review error code.
package com.google.android.play.core.review;

public class ReviewException extends Exception {
    private final int _errorCode;

    public ReviewException(int errorCode) {
        super("Review error code: " + errorCode);
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
