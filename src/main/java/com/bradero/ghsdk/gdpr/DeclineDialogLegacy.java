/*
 * Shows the decline notice on the framework android.app.DialogFragment. Its message is the
 * disagree_optIn string, and its single agree button calls onDismiss on the listener. GDPRConsent
 * shows this dialog after a disagree and wires onDismiss to requestConsent, so pressing the button
 * brings the consent prompt back. Back presses and outside taps cannot close it.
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

public class DeclineDialogLegacy extends DialogFragment implements IDeclineDialog
{
    // region Class Members

    @SuppressWarnings("unused")
    private static final String TAG = "GdprDeclineDialog";

    /**
     * GDPRConsent sets this to its requestConsent method; it stays null otherwise and the button
     * then does nothing.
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

        DeclineDialogLegacy fragment = this;

        // getActivity() supplies the context for the framework fragment, where the androidx
        // version uses requireContext().
        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(R.string.disagree_optIn)
            .setPositiveButton(
                    R.string.agree,
                    (dialog1, which) -> {
                        // The listener is read when the button is clicked, so wiring it after
                        // creation still works.
                        if(fragment.listener != null) fragment.listener.onDismiss();
                    }
            )
            .create()
        ;

        dialog.setCanceledOnTouchOutside(false);
        // The message view is looked up inside the show callback because it does not exist before
        // the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> { // Make links in the message clickable
            TextView messageView = dialog.findViewById(android.R.id.message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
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
