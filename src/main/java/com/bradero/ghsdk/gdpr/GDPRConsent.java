/*
 * Runs a consent loop through one eagerly created instance. requestConsent shows the consent
 * dialog on the main activity, and a disagree shows the decline dialog, whose button calls
 * requestConsent again. The loop ends only when the user agrees, which calls the native
 * OnConsentGranted. The dialogs are the legacy framework-fragment variants. When no activity is
 * usable, or showing throws IllegalStateException, requestConsent schedules itself again after
 * 2000 ms, with no retry limit.
 */
package com.bradero.ghsdk.gdpr;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Handler;
import android.os.Looper;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Util;

public class GDPRConsent
{
    // region Class Members

    private static final GDPRConsent instance = new GDPRConsent();
    private static final String TAG = GDPRConsent.class.getSimpleName();

    /**
     * Both fields are assigned in a main-looper callback queued by the constructor and stay null
     * until it runs. The show that requestConsent posts is queued later on the same looper, so it
     * runs after them.
     */
    private IConsentDialog consentDialog;
    private IDeclineDialog declineDialog;

    // endregion Class Members

    // region Constructors

    protected GDPRConsent() {
        // Posting to the main looper creates and wires the dialog fragments on the main thread,
        // whichever thread first loads this class.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            consentDialog = new ConsentDialogLegacy();
            declineDialog = new DeclineDialogLegacy();

            consentDialog.setOnUserOptionListener(optIn -> {
                if (!optIn) {
                    showDeclinedDialog();
                } else {
                    OnConsentGranted();
                }
            });

            // Dismissing the decline dialog asks for consent again, which closes the loop.
            declineDialog.setOnDialogDismissedListener(this::requestConsent);
        });
    }

    public static GDPRConsent getInstance() {
        return instance;
    }

    // endregion Constructors

    // region Public Methods

    private void showDeclinedDialog()
    {
        // This is reached from the consent dialog's disagree handler, which already runs on the
        // main thread.
        Activity activity = Util.getMainActivity();
        //noinspection deprecation
        ((DialogFragment) declineDialog).show(activity.getFragmentManager(), "gdprDeclineDialog");
    }

    public void requestConsent()
    {
        Activity activity = Util.getMainActivity();
        Handler handler = new Handler(Looper.getMainLooper());

        // A finishing or destroyed activity cannot host a new dialog, so it counts the same as
        // having no activity.
        if(activity == null || activity.isFinishing() || activity.isDestroyed())
        {
            Logger.error(TAG, "requestConsent: Activity is not available, cannot show dialog");
            // The method re-enters itself after 2000 ms and repeats this check until an activity
            // is usable.
            handler.postDelayed(this::requestConsent, 2000);

            return;
        }

        // The show runs on the main thread because fragment transactions must, and requestConsent
        // may be called from any thread.
        handler.post(() -> {
            try
            {
                //noinspection deprecation
                ((DialogFragment) consentDialog).show(activity.getFragmentManager(), "gdprConsentDialog");
            }
            catch (IllegalStateException ex)
            {
                Logger.error(TAG, "requestConsent: Failed to show consent dialog");
                Logger.error(TAG, ex);

                // try again in 2 seconds
                handler.postDelayed(this::requestConsent, 2000);
            }
        });
    }

    // endregion Public Methods

    // region Native Methods

    public static native void OnConsentGranted();

    // endregion Native Methods
}
