package com.bradero.ghsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bradero.ghsdk.BradeRoSDKProvider;
import com.bradero.ghsdk.Executor;
import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.SharedStorage;
import com.bradero.ghsdk.Types;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.stubs.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * A game starting the SDK under Robolectric: Android's part (the provider from the manifest, an
 * activity), then the native core's part for a few calls; prints every native call the stand-in got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        NativeCore.clear();
        Robolectric.setupContentProvider(BradeRoSDKProvider.class, BradeRoSDKProvider.AUTHORITY);
        Robolectric.buildActivity(Activity.class).setup();

        Refl.setValueForPrivateStaticField(Logger.class, "_logLevel", Types.LogLevel.Debug.toInt());
        Object executor = jni(Executor.class, null, "_jniCreate");
        jni(Executor.class, executor, "_jniEnqueue", 1L, 2L, 3L);
        shadowOf(Looper.getMainLooper()).idle();
        jni(Class.forName("com.bradero.ghsdk.Reachability"), null, "_initializeFromJNI");
        // A game without the GH app installed: the GH app's provider isn't there to keep the value.
        jni(SharedStorage.class, null, "_setJSONObjectFromJNI", "progress", "{\"level\":3}");
        jni(SharedStorage.class, null, "_getJSONObjectFromJNI", "progress");

        for (String call : NativeCore.calls())
            System.out.println("native <- " + call.split("\n")[0]); // stack traces cut to their first line
    }

    /** Calls a private JNI entry point as the native core does. */
    private static Object jni(Class<?> cls, Object target, String name, Object... args) throws Exception {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
