// Stand-in for Google Play's in-app review ReviewManagerFactory (com.google.android.play.core.review):
// makes the ReviewManager of the app owning the given context.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager(context.getApplicationContext());
    }
}
