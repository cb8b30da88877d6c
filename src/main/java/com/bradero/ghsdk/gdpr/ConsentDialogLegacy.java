/*
 * Shows the same agree or disagree consent prompt as the androidx variant, but on the framework
 * android.app.DialogFragment. GDPRConsent casts to that type and shows it through the activity's
 * framework fragment manager. Agree reports true and disagree reports false to the listener stored
 * by setOnUserOptionListener. The listener is read when a button is clicked, and nothing happens
 * if none is set.
 */
package com.bradero.ghsdk.gdpr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bradero.ghsdk.R;

public class ConsentDialogLegacy extends DialogFragment implements IConsentDialog
{
    // region Class Members

    @SuppressWarnings("unused")
    private static final String TAG = "GdprConsentDialog";

    /**
     * Null until setOnUserOptionListener runs; GDPRConsent sets it right after construction, and
     * both button handlers check for null.
     */
    private OnUserOptionListener listener;

    // endregion Class Members

    // region DialogFragment Override Methods

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle p_bundle)
    {
        setCancelable(false);

        SpannableString spanned_message = new SpannableString(getText(R.string.gdpr_consent_message));
        Linkify.addLinks(spanned_message, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);

        // Both button lambdas read the listener through this reference at click time, not when the
        // dialog is built.
        ConsentDialogLegacy fragment = this;

        // The framework fragment uses getActivity() as the builder context, in place of
        // requireContext() from the androidx version.
        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(spanned_message)
            .setPositiveButton(
                    R.string.agree,
                    (dialog1, which) -> {
                        if(fragment.listener != null) fragment.listener.onOption(true);
                    }
            )
            .setNegativeButton(
                    R.string.disagree,
                    (dialog1, which) -> {
                        if(fragment.listener != null) fragment.listener.onOption(false);
                    }
            )
            .create()
        ;

        dialog.setCanceledOnTouchOutside(false);
        // The message view is fetched in the show callback because AlertDialog has not installed
        // its content view before the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            TextView message_view = dialog.findViewById(android.R.id.message);
            message_view.setMovementMethod(LinkMovementMethod.getInstance()); // Make links in the message clickable
        });

        return dialog;
    }

    // endregion DialogFragment Override Methods

    // region IConsentDialog Interface Methods

    @Override
    public void setOnUserOptionListener(@NonNull OnUserOptionListener p_listener) {
        listener = p_listener;
    }

    // endregion IConsentDialog Interface Methods
}
