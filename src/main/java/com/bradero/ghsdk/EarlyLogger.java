/*
 * Writes to logcat under the single tag GHSDK, with the caller's local tag as a prefix. Each line
 * is mirrored to Firebase Crashlytics with the thread id and a one-letter level added. Crashlytics
 * is reached through reflection and any failure there is ignored, so logcat output does not depend
 * on it.
 */
package com.bradero.ghsdk;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

public class EarlyLogger {
    private static final String _tag = "GHSDK";

    public static void debug(String localTag, String message) {
        Log.d(_tag, String.format("[early-logger:%s] %s", localTag, message));
        logToCrashlytics(String.format("%s: {%s:D} [early-logger:%s] %s", _tag, Thread.currentThread().getId(), localTag, message));
    }

    public static void info(String localTag, String message) {
        Log.i(_tag, String.format("[early-logger:%s] %s", localTag, message));
        logToCrashlytics(String.format("%s: {%s:I} [early-logger:%s] %s", _tag, Thread.currentThread().getId(), localTag, message));
    }

    public static void warn(String localTag, String message) {
        Log.w(_tag, String.format("[early-logger:%s] %s", localTag, message));
        logToCrashlytics(String.format("%s: {%s:W} [early-logger:%s] %s", _tag, Thread.currentThread().getId(), localTag, message));
    }

    public static void error(String localTag, String message) {
        Log.e(_tag, String.format("[early-logger:%s] %s", localTag, message));
        logToCrashlytics(String.format("%s: {%s:E} [early-logger:%s] %s", _tag, Thread.currentThread().getId(), localTag, message));
    }

    /**
     * Swallowing the exception keeps logging working when Crashlytics is absent or unusable; the
     * message then appears only in logcat.
     */
    private static void logToCrashlytics(String message) {
        try {
            Method crashlyticsGetInstance = FirebaseCrashlytics.class.getMethod("getInstance");
            Object crashlyticsInstance = crashlyticsGetInstance.invoke(null);
            Method crashlyticsLog = FirebaseCrashlytics.class.getMethod("log", String.class);
            crashlyticsLog.invoke(crashlyticsInstance, message);
        } catch (Exception fallbackEx) {
            // do nothing
        }
    }

    /**
     * Renders the full stack trace into one string and logs it at error level, so the trace
     * reaches Crashlytics as a single entry.
     */
    public static void error(String localTag, Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        error(localTag, sw.toString());
    }
}
