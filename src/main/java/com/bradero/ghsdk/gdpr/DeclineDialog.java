/*
 * Shows a notice on the androidx DialogFragment with the disagree_optIn string as its message and
 * a single agree button. Pressing that button calls onDismiss on the listener stored by
 * setOnDialogDismissedListener, or does nothing if none is set. Back presses and outside taps are
 * blocked, so that button is the only way out.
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

public class DeclineDialog extends DialogFragment implements IDeclineDialog
{
    // region Class Members

    private static final String TAG = "GdprDeclineDialog";

    /**
     * Null until setOnDialogDismissedListener runs; the button handler checks for null first.
     */
    private OnDialogDismissedListener listener;

    // endregion Class Members

    // region DialogFragment Override Methods

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle p_bundle)
    {
        setCancelable(false);

        SpannableString spanned_message = new SpannableString(getText(R.string.gdpr_consent_message));
        Linkify.addLinks(spanned_message, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);

        DeclineDialog fragment = this;

        Dialog dialog = new AlertDialog.Builder(requireContext())
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(R.string.disagree_optIn)
            .setPositiveButton(
                    R.string.agree,
                    (dialog1, which) -> {
                        // The listener is read at click time, so one set after the dialog was
                        // built still receives the call.
                        if(fragment.listener != null) fragment.listener.onDismiss();
                    }
            )
            .create()
        ;

        dialog.setCanceledOnTouchOutside(false);
        // The message view exists only once the dialog is showing, so the movement method is
        // attached in the show callback.
        dialog.setOnShowListener(dialogInterface -> {
            TextView message_view = dialog.findViewById(android.R.id.message);
            message_view.setMovementMethod(LinkMovementMethod.getInstance()); // Make links in the message clickable
        });

        return dialog;
    }

    // endregion DialogFragment Override Methods

    // region IDeclineDialog Interface Methods

    @Override
    public void setOnDialogDismissedListener(@NonNull OnDialogDismissedListener p_listener) {
        listener = p_listener;
    }

    // endregion IDeclineDialog Interface Methods
}
