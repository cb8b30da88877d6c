/*
 * Exercises Executor, Reachability and the loggers through the same private entry points the
 * native side calls, and reads the results from NativeCore's recorded calls filtered by prefix.
 * Executor results appear only after the main looper runs. Reachability reports come from a
 * background poller, so that test waits with real sleeps and ends the poller by clearing the main
 * activity. The logger test checks level filtering, the doubled %, stack-trace text and the hex
 * dump. The EarlyLogger test checks its logcat and Crashlytics lines.
 */
package com.bradero.ghsdk;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Jobs 5-7: Executor, Reachability, Logger and EarlyLogger. */
public class CoreJobsTest extends CoreTestBase {
    @Test
    public void executorCompletesEnqueuedCallOnTheMainThread() throws Exception {
        Object executor = jni(Executor.class, "_jniCreate");
        jni(executor, "_jniEnqueue", 7L, 8L, 42L);
        // Nothing is delivered before the main looper runs, so no completion is recorded yet.
        assertEquals(emptyList(), calls("JNIOnCompleted"));

        shadowOf(Looper.getMainLooper()).idle();
        // The enqueued values reappear in the call, 7 and 8 first and 42 last.
        assertEquals(asList("JNIOnCompleted(7, 8, 1, 1, 42)"), calls("JNIOnCompleted"));
    }

    @Test
    public void reachabilityReportsTheStatusNowAndEachChange() throws Exception {
        Thread.sleep(1100); // a poller left by an earlier run ends on the missing main activity
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.setMainActivity(activity);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        // Drops a Reachability singleton left by an earlier test, so _initializeFromJNI builds a
        // new one for this activity.
        setStatic(Reachability.class, "_instance", null);

        assertEquals(true, jni(Reachability.class, "_initializeFromJNI"));
        // The current status is reported at once during initialization: 1 for the Wi-Fi network
        // set above.
        assertEquals(asList("ReachabilityUpdateStatus(1)"), calls("Reachability"));
        network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        // Later changes arrive from another thread, so the test polls instead of idling the
        // looper; mobile is reported as 2, and no network as 0.
        awaitCalls("Reachability", 2);
        network.setActiveNetworkInfo(null);
        awaitCalls("Reachability", 3);
        // Waits another 1.1 s, so an extra report would break the exact list below.
        Thread.sleep(1100);
        Util.setMainActivity(null); // ends this poller
        assertEquals(asList("ReachabilityUpdateStatus(1)", "ReachabilityUpdateStatus(2)", "ReachabilityUpdateStatus(0)"),
                calls("Reachability"));
        // Leaves the poller time to see the missing activity and end before the next test.
        Thread.sleep(1100);
    }

    private static void awaitCalls(String prefix, int count) throws InterruptedException {
        // Gives up after 50 tries of 100 ms, about 5 s; the exact assertion later catches a
        // timeout.
        for (int i = 0; i < 50 && calls(prefix).size() < count; i++)
            Thread.sleep(100);
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void loggerForwardsLinesAtOrBelowItsLevel() {
        // Logged while the level is still None, so it never reaches the native side and is absent
        // from the list.
        Logger.error("t", "unseen before the native side raises the level");
        setStatic(Logger.class, "_logLevel", Types.LogLevel.Info.toInt());
        Logger.debug("t", "too verbose");
        Logger.info("t", "100% done");
        Logger.fatal("t", "f");
        Logger.error("t", new Exception("boom"));

        List<String> logged = calls("LoggerLog");
        // At Info level, Info (4) and Fatal (1) lines pass and Debug does not; the % in the
        // message is recorded doubled.
        assertEquals(asList("LoggerLog(4, t, 100%% done)", "LoggerLog(1, t, f)"), logged.subList(0, 2));
        assertTrue(logged.get(2).startsWith("LoggerLog(2, t, java.lang.Exception: boom\n\tat "));
        assertEquals(3, logged.size());

        // 100 bytes give four rows of 16 and a fifth line for the remaining 100 - 64 = 36; byte 16
        // starts the second row.
        byte[] data = new byte[100];
        data[0] = (byte) 0xff;
        data[16] = 1;
        String dump = Logger.binaryToString(data);
        assertEquals(5, dump.split("\n").length);
        assertTrue(dump.startsWith("ff 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 \n01 00 "));
        assertTrue(dump.endsWith(" \n... and 36 bytes more"));
        // Each byte is two lowercase hex digits and a space, so the signed byte 0x80 shows as 80
        // and not as a negative number.
        assertEquals("0a 80 ", Logger.binaryToString(new byte[] {10, (byte) 0x80}));
    }

    @Test
    public void earlyLoggerWritesToLogcatAndCrashlytics() {
        EarlyLogger.warn("t", "50% done");
        EarlyLogger.error("t", new Exception("boom"));

        // Reads the two newest entries, because earlier code may also have logged under this tag.
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("GHSDK");
        ShadowLog.LogItem warn = logcat.get(logcat.size() - 2);
        assertEquals(Log.WARN, warn.type);
        assertEquals("[early-logger:t] 50% done", warn.msg);
        assertEquals(Log.ERROR, logcat.get(logcat.size() - 1).type);
        assertTrue(logcat.get(logcat.size() - 1).msg.startsWith("[early-logger:t] java.lang.Exception: boom\n\tat "));
        List<String> lines = FirebaseCrashlytics.getInstance().getLines();
        // Crashlytics gets the tag, thread id and level letter in front of the same prefixed text
        // as logcat, and no % is doubled here.
        assertEquals("GHSDK: {" + Thread.currentThread().getId() + ":W} [early-logger:t] 50% done", lines.get(lines.size() - 2));
        assertTrue(lines.get(lines.size() - 1).contains(":E} [early-logger:t] java.lang.Exception: boom"));
    }
}
