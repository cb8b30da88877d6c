/*
 * Shows the Play in-app review dialog over the main activity and reports the outcome to a native
 * callback. A review flow is requested first, and only a successful request launches the dialog.
 */
package com.bradero.ghsdk;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class AppRating {

    public static void showRatePrompt(long callback) {
        // Wraps the native callback with zero user data. Each branch below completes it once.
        Types.IListener listener = new Types.JNIListener(callback, 0, Types.JNIEventType.Unknown);
        final ReviewManager reviewManager = ReviewManagerFactory.create(Util.getMainActivity());
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(Util.getMainActivity(), reviewInfo);
                flow.addOnCompleteListener(finalTask -> {
                    Logger.info("app-rating", "Review flow finished");
                    // Reported as Success whenever the launch flow completes, without checking
                    // that task's own outcome.
                    listener.onCompleted(Types.ResultCode.Success, "");
                });
            } else {
                ReviewException reviewException = (ReviewException)task.getException();
                int errorCode = reviewException.getErrorCode();
                Logger.error("app-rating", "Error trying to show the in-app review dialog. Error code: " + errorCode);
                Logger.error("app-rating", reviewException);
                // The message repeats the Play error code so the native side receives it.
                listener.onCompleted(Types.ResultCode.Unknown, "Error trying to show the in-app review dialog. Error code: " + errorCode);
            }
        });
    }
}
