// Stand-in for Google Play's in-app review ReviewInfo (com.google.android.play.core.review), which
// only talks to the Play Store: the token of one review flow of one app, made by ReviewManager.
package com.google.android.play.core.review;

public final class ReviewInfo {
    private final String _packageName;

    ReviewInfo(String packageName) {
        _packageName = packageName;
    }

    String getPackageName() {
        return _packageName;
    }
}
