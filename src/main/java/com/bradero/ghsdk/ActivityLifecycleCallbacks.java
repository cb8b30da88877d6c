/*
 * Tracks which activity counts as the app's main activity and forwards its pause, resume and
 * destroy transitions to the native library. Every other lifecycle event is only logged. The pause
 * and resume handlers compare each activity by reference with the one stored through Util, so
 * events from other activities never reach the native side. Each native call is skipped while the
 * native library is not loaded.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final private static String _tag = "activity-lifecycle-callbacks";
    /**
     * Set when the main activity pauses and cleared by its next resume. The first resume after
     * creation has no pause before it, so it is not forwarded.
     */
    private boolean _isPaused = false;

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        EarlyLogger.debug(_tag, "onActivityCreated: activity = " + activity);
        // The first activity created becomes the main activity; a later one replaces it only once
        // it is destroyed (e.g. the game's activity recreated).
        if (Util.getMainActivity() == null || Util.getMainActivity().isDestroyed())
            Util.setMainActivity(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        EarlyLogger.debug(_tag, "onActivityStarted: activity = " + activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        EarlyLogger.debug(_tag, "onActivityResumed: activity = " + activity);
        if (activity == Util.getMainActivity() && _isPaused) {
            _isPaused = false;
            if (BradeRoSdkLib.isNativeLibLoaded())
                BradeRoSdkLib.AppLifecycleResume();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        EarlyLogger.debug(_tag, "onActivityPaused: activity = " + activity);
        if (activity == Util.getMainActivity()) {
            _isPaused = true;
            if (BradeRoSdkLib.isNativeLibLoaded())
                BradeRoSdkLib.AppLifecyclePause();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        EarlyLogger.debug(_tag, "onActivityStopped: activity = " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        EarlyLogger.debug(_tag, "onActivitySaveInstanceState: activity = " + activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        EarlyLogger.debug(_tag, "onActivityDestroyed: activity = " + activity);
        // Destroying the main activity is forwarded as a stop. The stored main activity stays in
        // place until another activity is created.
        if (activity == Util.getMainActivity() && BradeRoSdkLib.isNativeLibLoaded())
            BradeRoSdkLib.AppLifecycleStop();
    }
}
