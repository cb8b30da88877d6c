package com.bradero.ghsdk.gdpr;

import androidx.annotation.NonNull;

public interface IConsentDialog
{
    // region Nested Types

    interface OnUserOptionListener {
        /**
         * p_optIn is true for agree and false for disagree.
         */
        void onOption(boolean p_optIn);
    }

    // endregion Nested Types

    // region Public Methods

    /**
     * Sets an optional on-user-option listener.
     * @param p_listener The on-user-option listener
     */
    void setOnUserOptionListener(@NonNull OnUserOptionListener p_listener);

    // endregion Public Methods
}
