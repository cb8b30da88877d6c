// Stand-in for Google Play's in-app review ReviewManager (com.google.android.play.core.review), whose
// served client only talks to the Play Store. requestReviewFlow gives a ReviewInfo for the app, or
// fails with the error code a test set through failNextRequest; launchReviewFlow runs the flow on
// the activity's UI thread and completes once it has run. Tasks come from the real play-services-tasks.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private static Integer _nextRequestError = null;
    private final Context _context;

    ReviewManager(Context context) {
        _context = context;
    }

    /** A test's call: the next requestReviewFlow fails with this error code. */
    public static synchronized void failNextRequest(int errorCode) {
        _nextRequestError = errorCode;
    }

    private static synchronized Integer _takeRequestError() {
        Integer errorCode = _nextRequestError;
        _nextRequestError = null;
        return errorCode;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Integer errorCode = _takeRequestError();
        if (errorCode != null)
            return Tasks.forException(new ReviewException(errorCode));
        return Tasks.forResult(new ReviewInfo(_context.getPackageName()));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The flow belongs to the app the ReviewInfo was made for; another app's ends at once.
        if (!reviewInfo.getPackageName().equals(activity.getPackageName()))
            source.setException(new ReviewException(-1));
        else
            activity.runOnUiThread(() -> source.setResult(null));
        return source.getTask();
    }
}
