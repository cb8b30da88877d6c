/*
 * Subclasses inherit the Robolectric runner and a reset that JUnit runs before their own @Before
 * methods. Each test therefore starts with no recorded native calls, no main activity, logging off
 * and Util.checkIsGHApp run again on the plain application. The static helpers give tests the
 * access the native side has: private JNI methods by name and argument count, private static
 * fields, and recorded calls filtered by prefix.
 */
package com.bradero.ghsdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.stubs.NativeCore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Clears the native core stand-in and the SDK's process state (kept across tests) before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetCore() {
        NativeCore.clear();
        Util.setMainActivity(null);
        Util.checkIsGHApp(app);
        setStatic(Logger.class, "_logLevel", Types.LogLevel.None.toInt());
    }

    /** Native calls so far whose name starts with prefix. */
    public static List<String> calls(String prefix) {
        List<String> result = new ArrayList<>();
        for (String call : NativeCore.calls())
            if (call.startsWith(prefix)) result.add(call);
        return result;
    }

    /** Calls a private JNI entry point (static when target is a Class) as JNI does. */
    public static Object jni(Object target, String name, Object... args) throws Exception {
        // A Class target selects a static method and is passed as a null receiver; any other
        // object is the receiver for its own class's methods.
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : cls.getDeclaredMethods()) {
            // Matching the parameter count picks among overloads. Only methods declared in cls
            // itself are searched, and the first match wins.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Refl.setValueForPrivateStaticField(cls, name, value);
        } catch (Exception e) {
            // Rethrown unchecked so tests and @Before methods can call it without a throws clause.
            throw new RuntimeException(e);
        }
    }

    /** The GH app (package com.bradero.gca), installed on the device. */
    Context ghApp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = Util.GH_APP_ID;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = Util.GH_APP_ID;
        // A private directory of the test application becomes the installed package's data
        // directory.
        info.applicationInfo.dataDir = app.getDir("gca", 0).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Making the package context only works once the package is installed in the shadow
        // package manager.
        return app.createPackageContext(Util.GH_APP_ID, 0);
    }

    static ProviderInfo providerInfo() {
        ProviderInfo info = new ProviderInfo();
        info.authority = BradeRoSDKProvider.AUTHORITY;
        return info;
    }
}
