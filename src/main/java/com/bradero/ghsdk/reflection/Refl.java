/*
 * Wraps Java reflection lookups with debug logging and turns their failures into the checked
 * ReflException. tryGetMethod is a variant that returns null on failure instead.
 * invokeObjectMethod answers equals, hashCode and toString for a dynamic proxy by identity.
 * setValueForPrivateStaticField writes a static field whatever its access modifier. The class ends
 * with package-name string constants.
 */
package com.bradero.ghsdk.reflection;

import com.bradero.ghsdk.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Refl
{
    // region Class Members

    private static final String _tag = "refl";

    // endregion Class Members

    public static void LogException(Exception ex)
    {
        Logger.error(_tag, ex);
    }

    /**
     * A null object passes with only a warning. A non-null object of another type is logged and
     * raises ReflException naming the expected class.
     */
    public static void checkIsInstance(Object object, Class<?> cls) throws ReflException
    {
        if(object == null)
        {
            Logger.warn(_tag, "checkIsInstance: is null");

            return;
        }

        if(cls.isInstance(object))
        {
            Logger.debug(_tag, String.format("checkIsInstance: is an instance of '%s' class", cls.getName()));

            return;
        }

        String error_message = String.format("is not an instance of '%s' class", cls.getName());

        Logger.error(_tag, "checkIsInstance: " + error_message);

        throw new ReflException(error_message);
    }

    /**
     * Class.forName also initializes the loaded class. Any failure, such as
     * ClassNotFoundException, is wrapped in ReflException.
     */
    public static Class<?> getClass(String name) throws ReflException
    {
        try
        {
            Logger.debug(_tag, String.format("Getting class '%s'", name));

            return Class.forName(name);
        }
        catch(Exception ex)
        {
            throw new ReflException(ex);
        }
    }

    /**
     * Class.getMethod finds only public methods, inherited ones included, and passing no parameter
     * types matches a no-argument method. NoSuchMethodException and other failures become
     * ReflException.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws ReflException
    {
        try
        {
            Logger.debug(_tag, String.format("Getting method '%s.%s()'", cls.getSimpleName(), name));

            return cls.getMethod(name, parameterTypes);
        }
        catch(Exception ex)
        {
            throw new ReflException(ex);
        }
    }

    /**
     * Meant for a proxy's invocation handler. equals compares the proxy with its one argument by
     * reference, hashCode is System.identityHashCode, and toString is the class name, '@' and a
     * hex hash. For example, equals(proxy) gives true and equals(other) gives false. Any other
     * method is logged and answered with null.
     */
    public static Object invokeObjectMethod(Object proxy, Method method, Object[] args)
    {
        String msg;
        String name = method.getName();

        switch(method.getName())
        {
            case "equals":
                // equals needs exactly one argument. A null or wrongly sized array is logged as
                // fatal and answered with false, without throwing.
                if(args == null || args.length != (short)1)
                {
                    msg = "invokeObjectMethod: equals called with unexpected arguments";
                    Logger.fatal(_tag, msg);

                    return false;
                }
                else
                {
                    return proxy == args[0];
                }
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return proxy.getClass().getName() + "@" + Integer
                        .toHexString(proxy.hashCode());
        }

        msg = String.format("invokeObjectMethod: '%s.%s()' invocation not handled", method.getDeclaringClass().getSimpleName(), name);
        Logger.warn(_tag, msg);

        return null;
    }

    /**
     * getDeclaredField searches only cls itself, not its superclasses, and passing null as the
     * target means the field must be static. The field's prior accessibility flag is restored
     * after the write. Only NoSuchFieldException and IllegalAccessException are wrapped, so an
     * IllegalArgumentException from a value of the wrong type reaches the caller unchanged.
     */
    public static void setValueForPrivateStaticField(Class<?> cls, String name, Object value)  throws ReflException
    {
        try
        {
            Field field = cls.getDeclaredField(name);
            boolean accessible = field.isAccessible();
            field.setAccessible(true);
            field.set(null, value);
            field.setAccessible(accessible);
        }
        catch(NoSuchFieldException | IllegalAccessException ex)
        {
            throw new ReflException(ex);
        }
    }

    /**
     * Any lookup failure is swallowed, and null stands for a missing method.
     */
    public static Method tryGetMethod(Class<?> cls, String name, Class<?>... parameterTypes)
    {
        try
        {
            return getMethod(cls, name, parameterTypes);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Package-name strings. The sub-package constants append to ADS_PKG, so INTERSTITIAL_PKG is
     * com.google.android.gms.ads.interstitial.
     */
    public static final String ADS_PKG          = "com.google.android.gms.ads";
    public static final String INIT_PKG         = ADS_PKG + ".initialization";
    public static final String INTERSTITIAL_PKG = ADS_PKG + ".interstitial";
    public static final String REWARDED_PKG     = ADS_PKG + ".rewarded";
    public static final String TASKS_PKG        = "com.google.android.gms.tasks";
    public static final String RC_PKG           = "com.google.firebase.remoteconfig";
    public static final String UMP_PKG          = "com.google.android.ump";
    public static final String BRIDGE_PKG       = "com.bradero.ghsdk.bridge";
}
