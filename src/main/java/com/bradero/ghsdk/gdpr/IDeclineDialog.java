package com.bradero.ghsdk.gdpr;

import androidx.annotation.NonNull;

public interface IDeclineDialog
{
    // region Nested Types

    interface OnDialogDismissedListener {
        /**
         * Called when the decline dialog's only button is pressed.
         */
        void onDismiss();
    }

    // endregion Nested Types

    // region Public Methods

    /**
     * Sets an optional on-dialog-dismissed listener.
     * @param p_listener The on-dialog-dismissed listener
     */
    void setOnDialogDismissedListener(@NonNull OnDialogDismissedListener p_listener);

    // endregion Public Methods
}
