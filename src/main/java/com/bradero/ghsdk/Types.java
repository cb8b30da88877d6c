/*
 * Holds the enums and callback interfaces that are exchanged with native code as plain ints. Each
 * enum stores an explicit int code: toInt returns it, and fromInt searches values() linearly. When
 * no code matches, fromInt falls back to a default constant, so an unknown int never throws.
 * JNIListener turns an IListener completion into a native call that carries two opaque long
 * handles back unchanged.
 */
package com.bradero.ghsdk;

public class Types {

    /**
     * Codes rise from None at 0 to All at 6.
     */
    public enum LogLevel {
        None(0),
        Fatal(1),
        Error(2),
        Warn(3),
        Info(4),
        Debug(5),
        All(6);

        private final int _value;

        LogLevel(final int value) {
            _value = value;
        }

        public static LogLevel fromInt(final int value) {
            for (final LogLevel result : values()) {
                if (result.toInt() == value)
                    return result;
            }

            // Any code outside 0–6, for example 9, maps to None, the same as code 0.
            return None;
        }

        public int toInt() {
            return _value;
        }
    }

    public enum HTTPMethod {
        Unknown(0),
        Post(1),
        Get(2),
        Head(3),
        Put(4);

        private final int _value;

        HTTPMethod(final int value) {
            _value = value;
        }

        /**
         * For example fromInt(3) gives Head, and fromInt(7) gives Unknown, which
         * Util.sendHttpRequest treats as a reason to return null.
         */
        public static HTTPMethod fromInt(final int value) {
            for (final HTTPMethod result : values()) {
                if (result.toInt() == value)
                    return result;
            }

            return Unknown;
        }

        public int toInt() {
            return _value;
        }
    }

    /**
     * Reachability sends only the codes 0, 1 and 2; kUnknown at -1 is what fromInt returns for
     * anything else.
     */
    public enum NetworkStatus {
        kUnknown(-1),
        kNotReachable(0),
        kReachableViaWiFi(1),
        kReachableViaWWAN(2);

        private final int _value;

        NetworkStatus(final int value) {
            _value = value;
        }

        public static NetworkStatus fromInt(final int value) {
            for (final NetworkStatus result : values()) {
                if (result.toInt() == value)
                    return result;
            }

            // For example fromInt(5) returns kUnknown.
            return kUnknown;
        }

        public int toInt() {
            return _value;
        }
    }

    /**
     * The code is passed to BradeRoSdkLib.JNIOnCompleted by JNIListener as an int, so these values
     * must match what the native side expects.
     */
    public enum JNIEventType {
        Unknown(0),
        E_Enqueued(1),
        RC_Initialized(2),
        RC_FetchedAndActivated(3),
        UMP_ConsentFlowFinished(4),
        UMP_PrivacyOptionsFormDismissed(5);

        private final int _value;

        JNIEventType(final int value) {
            _value = value;
        }

        public static JNIEventType fromInt(final int value) {
            for (final JNIEventType result : values()) {
                if (result.toInt() == value)
                    return result;
            }

            // Code 0 and every unmatched code, such as 6, both come back as Unknown.
            return Unknown;
        }

        public int toInt() {
            return _value;
        }
    }

    /**
     * Codes run from 0 to 16 in declaration order, and each is sent to native code by its int
     * value.
     */
    public enum ResultCode {
        /**
         * General error.
         */
        Unknown(0),
        /**
         * Success
         */
        Success(1),
        /**
         * SDK has not been initialized yet
         */
        NotInitialized(2),
        NetworkError(3),
        /**
         * The ad is already displayed on screen
         */
        AlreadyDisplayed(4),
        /**
         * No content available for Promotion (link)
         */
        PromotionNotAvailable(5),
        /**
         * Product not available for InApp Purchase
         */
        ProductNotAvailable(6),
        /**
         * Ads display is disabled
         */
        AdsDisabled(7),
        PlacementNotAvailable(8),
        CapReached(9),
        /**
         * Ad was not loaded yet
         */
        NotLoadedYet(10),
        /**
         * No fill for the ad, try again later
         */
        NoFill(11),
        /**
         * Consent dialog error
         */
        ConsentDialogError(12),
        LogInDialogError(13),
        /**
         * User is not logged in
         */
        UserNotLoggedIn(14),
        /**
         * Checkpoint is not queryable
         */
        CheckpointNotQueryable(15),
        /**
         * Checkpoint is not runnable
         */
        CheckpointNotRunnable(16);

        private final int _value;

        ResultCode(final int value) {
            _value = value;
        }

        public static ResultCode fromInt(final int value) {
            for (final ResultCode result : values()) {
                if (result.toInt() == value)
                    return result;
            }

            // For example fromInt(17) or fromInt(-1) both give Unknown, so a general error and an
            // unrecognised code look the same.
            return Unknown;
        }

        public int toInt() {
            return _value;
        }
    }

    /**
     * Completion callback: a result code plus a data string whose content depends on the
     * operation.
     */
    public interface IListener {
        void onCompleted(final ResultCode result, final String data);
    }

    public interface InAppPurchaseEventCallback {
        void onPurchaseStarted(String productId, double price, String currency);
        void onPurchaseSucceeded(String productId, double price, String currency, String receipt);
        void onPurchaseFailed(String productId, double price, String currency, int errorCode);
        void onPurchaseProductRestored(String productId, double price, String currency, String receipt);
        void onPurchaseRestoreCompleted();
        void onPurchaseRestoreFailed(int errorCode);
    }

    /**
     * Holds two native handles and an event type, and forwards every completion to native code
     * together with them.
     */
    public static class JNIListener implements IListener {
        /**
         * Neither long is read or changed in Java; both are only handed back to the native side.
         */
        private final long _callback;
        private final long _callbackData;
        private final JNIEventType _jniEventType;

        public JNIListener(final long callback, final long callbackData, final JNIEventType jniEventType) {
            _callback = callback;
            _callbackData = callbackData;
            _jniEventType = jniEventType;
        }

        @Override
        public void onCompleted(final ResultCode result, final String data) {
            // result and _jniEventType must be non-null, since toInt is called on both; data is
            // passed on as given, including null.
            BradeRoSdkLib.JNIOnCompleted(_callback, _callbackData, _jniEventType.toInt(), result.toInt(), data);
        }
    }
}
