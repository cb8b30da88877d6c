/*
 * Shows a consent prompt built on the androidx DialogFragment. The message text gets tappable
 * links for phone numbers, web and email addresses and map addresses. onCreateDialog builds an
 * AlertDialog with agree and disagree buttons, which report true or false to the listener stored
 * by setOnUserOptionListener. Each click reads that listener at click time, so it can be set
 * before or after the dialog exists, and a click with no listener does nothing.
 */
package com.bradero.ghsdk.gdpr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bradero.ghsdk.R;

public class ConsentDialog extends DialogFragment implements IConsentDialog
{
    // region Class Members

    private static final String TAG = "GdprConsentDialog";

    /**
     * Null until setOnUserOptionListener runs; both button handlers check for null before calling
     * it.
     */
    private OnUserOptionListener listener;

    // endregion Class Members

    // region DialogFragment Override Methods

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle p_bundle)
    {
        // With setCanceledOnTouchOutside below, this blocks back presses and outside taps, so the
        // dialog closes only through one of its two buttons.
        setCancelable(false);

        SpannableString spanned_message = new SpannableString(getText(R.string.gdpr_consent_message));
        Linkify.addLinks(spanned_message, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);

        ConsentDialog fragment = this;

        Dialog dialog = new AlertDialog.Builder(requireContext())
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(spanned_message)
            .setPositiveButton(
                    R.string.agree,
                    (dialog1, which) -> {
                        // Agree reports true; the disagree handler below reports false.
                        if (fragment.listener != null) fragment.listener.onOption(true);
                    }
            )
            .setNegativeButton(
                    R.string.disagree,
                    (dialog1, which) -> {
                        if (fragment.listener != null) fragment.listener.onOption(false);
                    }
            )
            .create()
        ;

        dialog.setCanceledOnTouchOutside(false);
        // The message TextView is looked up only once the dialog is showing, because AlertDialog
        // installs its content view by then. Linkify only adds spans, and without
        // LinkMovementMethod taps on them do nothing.
        dialog.setOnShowListener(dialogInterface -> { // Make links in the message clickable
            TextView message_view = dialog.findViewById(android.R.id.message);
            message_view.setMovementMethod(LinkMovementMethod.getInstance());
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
