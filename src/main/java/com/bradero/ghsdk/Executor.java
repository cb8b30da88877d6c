/*
 * Runs completion callbacks on the Android main thread. enqueue posts a task to a Handler bound to
 * the main looper, and that task calls the listener with Success and the tag as its message.
 */
package com.bradero.ghsdk;

import android.os.Handler;
import android.os.Looper;

public class Executor {

    final private static String _tag = "executor-java";
    private Handler _handler = null;

    public Executor() {
        _handler = new Handler(Looper.getMainLooper());
    }

    private static Executor _jniCreate() {
        Logger.debug(_tag, "_jniCreate: called");
        return new Executor();
    }

    private void _jniEnqueue(long callback, long userData, long tag) {
        Logger.debug(_tag, "_jniEnqueue: called (id = " + tag + ")");
        Types.IListener listener = new Types.JNIListener(callback, userData, Types.JNIEventType.E_Enqueued);
        enqueue(listener, tag);
    }

    public void enqueue(Types.IListener listener, long tag) {
        Logger.debug(_tag, "enqueue: called (id = " + tag + ")");

        // A null listener is ignored and nothing is posted.
        if (listener == null)
            return;

        _handler.post(() -> {
            Logger.debug(_tag, "enqueue:^: main thread (id = " + tag + ")");
            // Exceptions from the listener are logged here so they never propagate into the main
            // looper.
            try {
                listener.onCompleted(Types.ResultCode.Success, String.valueOf(tag));
            } catch (Exception ex) {
                Logger.error(_tag, "enqueue:^: exception caught (id = " + tag + ")");
                Logger.error(_tag, ex);
            }
        });
    }
}
