/*
 * Reaches Google's User Messaging Platform only through reflection. Each public method looks up
 * the UMP classes and methods by name, gets the ConsentInformation for Util's main activity, and
 * turns the result into a boolean, a listener callback or a JSONObject. Every failure, a missing
 * main activity included, is caught inside the method, so callers never see an exception. The only
 * state is the lazily made singleton, and no UMP object is kept between calls.
 */
package com.bradero.ghsdk.reflection.ump;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Types;
import com.bradero.ghsdk.Util;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Singleton bridge to Google UMP (Refl.UMP_PKG), looked up by name through Refl at run time, so
 * the SDK needs no UMP at compile time. A missing UMP is logged and answered as not required, an
 * error or an empty object.
 */
public class UMP {

    private static final String _tag = "ump";

    /**
     * Made on first use by instance(); UMP has no instance fields, so every call works from fresh
     * lookups.
     */
    private static UMP _instance;

    public static UMP instance() {
        if (_instance == null) {
            _instance = new UMP();
        }
        return _instance;
    }

    /**
     * com.google.android.ump.ConsentInformation UserMessagingPlatform.getConsentInformation(Context)
     */
    private Object _getConsentInformation(Context context) throws Exception {
        Class<?> cUserMessagingPlatform = Refl.getClass(Refl.UMP_PKG + ".UserMessagingPlatform");
        Method mGetConsentInformation = Refl.getMethod(cUserMessagingPlatform, "getConsentInformation", Context.class);
        // A static UMP method, hence the null receiver.
        return mGetConsentInformation.invoke(null, context);
    }

    private static Activity _activity() throws ReflException {
        Activity activity = Util.getMainActivity();
        // Turns a missing activity into an exception, so each caller's catch handles it the same
        // way as a missing UMP.
        if (activity == null)
            throw new ReflException("no main activity");
        return activity;
    }

    public boolean isPrivacyOptionsFormRequired() {
        try {
            Object consentInformation = _getConsentInformation(_activity());
            // ConsentInformation.PrivacyOptionsRequirementStatus ConsentInformation.getPrivacyOptionsRequirementStatus()
            Class<?> cConsentInformation = Refl.getClass(Refl.UMP_PKG + ".ConsentInformation");
            Method mGetStatus = Refl.getMethod(cConsentInformation, "getPrivacyOptionsRequirementStatus");
            Object status = mGetStatus.invoke(consentInformation);
            // Compares by constant name because the enum type is only known at run time; any other
            // constant or a non-enum value gives false.
            return status instanceof Enum && ((Enum<?>) status).name().equals("REQUIRED");
        } catch (Exception ex) {
            Logger.error(_tag, "isPrivacyOptionsFormRequired: exception caught, answering not required");
            Refl.LogException(ex);
        }
        return false;
    }

    /**
     * Must be called on the main thread. The listener gets Success once the form was dismissed
     * without error, ConsentDialogError with the form error's message otherwise, and Unknown when
     * UMP cannot be reached.
     */
    public void showPrivacyOptionsForm(final Types.IListener listener) {
        try {
            Activity activity = _activity();
            // void UserMessagingPlatform.showPrivacyOptionsForm(Activity, ConsentForm.OnConsentFormDismissedListener)
            Class<?> cUserMessagingPlatform = Refl.getClass(Refl.UMP_PKG + ".UserMessagingPlatform");
            Class<?> cListener = Refl.getClass(Refl.UMP_PKG + ".ConsentForm$OnConsentFormDismissedListener");
            Method mShow = Refl.getMethod(cUserMessagingPlatform, "showPrivacyOptionsForm", Activity.class, cListener);
            // FormError: int getErrorCode(), String getMessage()
            final Class<?> cFormError = Refl.getClass(Refl.UMP_PKG + ".FormError");
            final Method mGetErrorCode = Refl.getMethod(cFormError, "getErrorCode");
            final Method mGetMessage = Refl.getMethod(cFormError, "getMessage");

            // The listener interface exists only in UMP's class loader, so a proxy made in that
            // loader implements it in place of a compiled listener class.
            Object dismissedListener = Proxy.newProxyInstance(cListener.getClassLoader(),
                    new Class<?>[]{ cListener },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Object methods such as hashCode also reach this handler; they are
                            // passed on to Refl instead of being taken as a dismissal.
                            if (!method.getName().equals("onConsentFormDismissed"))
                                return Refl.invokeObjectMethod(proxy, method, args);

                            // A null FormError means the form closed without error.
                            Object formError = args[0];
                            if (formError == null) {
                                Logger.debug(_tag, "showPrivacyOptionsForm: form dismissed");
                                listener.onCompleted(Types.ResultCode.Success, "");
                                return null;
                            }
                            String message = (String) mGetMessage.invoke(formError);
                            // The error code is only logged; the listener gets just the message.
                            Logger.error(_tag, "showPrivacyOptionsForm: form error " + mGetErrorCode.invoke(formError) + ": " + message);
                            listener.onCompleted(Types.ResultCode.ConsentDialogError, message);
                            return null;
                        }
                    });
            // An exception thrown inside UMP comes back wrapped in InvocationTargetException,
            // lands in the catch below and is reported as Unknown.
            mShow.invoke(null, activity, dismissedListener);
        } catch (Exception ex) {
            Logger.error(_tag, "showPrivacyOptionsForm: exception caught");
            Refl.LogException(ex);
            // Also reached when there is no main activity or a lookup fails, so Unknown does not
            // only mean UMP is absent.
            listener.onCompleted(Types.ResultCode.Unknown, "UMP is not available");
        }
    }

    /**
     * The consent status that UMP keeps and the IAB TCF values it stores under the IABTCF_ keys of
     * the default shared preferences.
     */
    public JSONObject getJSONConsentData() {
        JSONObject data = new JSONObject();
        try {
            Activity activity = _activity();
            Object consentInformation = _getConsentInformation(activity);
            // int ConsentInformation.getConsentStatus()
            Class<?> cConsentInformation = Refl.getClass(Refl.UMP_PKG + ".ConsentInformation");
            Method mGetConsentStatus = Refl.getMethod(cConsentInformation, "getConsentStatus");
            // Stored as the int the method returns, boxed by invoke.
            data.put("consentStatus", mGetConsentStatus.invoke(consentInformation));

            // Reads the whole default preferences file and keeps only keys starting with IABTCF_,
            // each with its stored type.
            for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(activity).getAll().entrySet()) {
                if (entry.getKey().startsWith("IABTCF_"))
                    data.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception ex) {
            Logger.error(_tag, "getJSONConsentData: exception caught, answering an empty object");
            Refl.LogException(ex);
            // Returns a new object instead of data, so a partly filled result, such as a status
            // put before a failed preference read, is never returned.
            return new JSONObject();
        }
        return data;
    }
}
