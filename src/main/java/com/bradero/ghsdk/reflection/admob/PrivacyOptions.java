/*
 * Applies fixed privacy and consent settings to several ad network SDKs, reaching each one only
 * through reflection so this class compiles without those SDKs as dependencies. setOptions is the
 * single entry point and calls each private configure method once, passing the main activity
 * wherever the SDK wants a Context. Each configure method holds its lookups and calls inside its
 * own try/catch that logs through Logger and Refl.LogException, so an exception in one SDK's setup
 * does not stop the later ones. No state is kept between calls.
 */
package com.bradero.ghsdk.reflection.admob;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Util;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PrivacyOptions {
    private static final String _tag = "privacy-options";

    private static void configureAppLovin(final Context context) {
        try {
            // Every call here is static, so Method.invoke gets a null receiver; both flags are set
            // to true and each call also takes the Context.
            final Class<?> classAppLovinPrivacySettings = Refl.getClass("com.applovin.sdk.AppLovinPrivacySettings");
            final Method setHasUserConsent = Refl.getMethod(classAppLovinPrivacySettings, "setHasUserConsent", boolean.class, Context.class);
            setHasUserConsent.invoke((Object)null, true, context); // TODO is passing in true ok, or does that lead to no personalised ads?
            final Method setDoNotSell = Refl.getMethod(classAppLovinPrivacySettings, "setDoNotSell" , boolean.class, Context.class);
            setDoNotSell.invoke((Object)null, true, context);

            Logger.debug(_tag, "Privacy options for AppLovin set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring AppLovin privacy options");
            Refl.LogException(e);
        }
    }

    /**
     * Unlike the other methods, this one also reads a value from the device's default shared
     * preferences, so it needs a Context for that lookup.
     */
    private static void configureDTExchange(final Context context) {
        try {
            final Class<?> classInneractiveAdManager = Refl.getClass("com.fyber.inneractive.sdk.external.InneractiveAdManager");
            final Method setGdprConsent = Refl.getMethod(classInneractiveAdManager, "setGdprConsent", boolean.class);
            setGdprConsent.invoke((Object)null, true); // Set the GdprConsent field to True

            // Get the default shared preference object to access IABTCF consent.
            final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            // When no TCF string has been stored under this key, the empty string default is what
            // gets passed to setGdprConsentString below.
            final String consentString = sharedPreference.getString("IABTCF_TCString", ""); // This will be the TCF consent string.

            // Set the GDPR consent string.
            final Method setGdprConsentString = Refl.getMethod(classInneractiveAdManager, "setGdprConsentString", String.class);
            setGdprConsentString.invoke((Object)null, consentString);

            // Set the US CCPA Privacy String.
            final Method setUSPrivacyString = Refl.getMethod(classInneractiveAdManager, "setUSPrivacyString", String.class);
            // This value is a fixed literal, unlike the GDPR string above, which comes from stored
            // preferences.
            setUSPrivacyString.invoke((Object)null, "1YNN");

            final Method setLgpdConsent = Refl.getMethod(classInneractiveAdManager, "setLgpdConsent", boolean.class);
            setLgpdConsent.invoke((Object)null, true);

            Logger.debug(_tag, "Privacy options for DT Exchange set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring DT Exchange privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureIronSource() {
        try {
            final Class<?> classIronSource = Refl.getClass("com.ironsource.mediationsdk.IronSource");
            final Method setConsent = Refl.getMethod(classIronSource, "setConsent", boolean.class);
            setConsent.invoke((Object)null, true);
            final Method setMetaData = Refl.getMethod(classIronSource, "setMetaData", String.class, String.class);
            // The value is the String "true", not a boolean, because setMetaData is looked up with
            // two String parameters.
            setMetaData.invoke((Object)null, "do_not_sell", "true");

            Logger.debug(_tag, "Privacy options for IronSource set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring IronSource privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureLiftOffMonetize() {
        try {
            final Class<?> classVunglePrivacySettings = Refl.getClass("com.vungle.ads.VunglePrivacySettings");
            final Method setGDPRStatus = Refl.getMethod(classVunglePrivacySettings, "setGDPRStatus", boolean.class, String.class);
            // The second argument is a fixed string passed alongside the consent flag; it is not
            // derived from any stored consent data.
            setGDPRStatus.invoke((Object)null, true, "v1.0.0");
            final Method setCCPAStatus = Refl.getMethod(classVunglePrivacySettings, "setCCPAStatus", boolean.class);
            setCCPAStatus.invoke((Object)null, true);

            Logger.debug(_tag, "Privacy options for LiftOff Monetize set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring LiftOff Monetize privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureMetaAudienceNetwork() {
        try {
            final Class<?> classAdSettings = Refl.getClass("com.facebook.ads.AdSettings");
            // Limited Data Use, with country and state 0 so that the SDK locates the user itself.
            final Method setDataProcessingOptions = Refl.getMethod(classAdSettings, "setDataProcessingOptions", String[].class, int.class, int.class);
            setDataProcessingOptions.invoke((Object)null, new String[] { "LDU" }, 0, 0);

            Logger.debug(_tag, "Privacy options for Meta Audience Network set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring Meta Audience Network privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureUnityAds(final Context context) {
        try {
            final Class<?> classMetaData = Refl.getClass("com.unity3d.ads.metadata.MetaData");
            // The constructor is fetched with plain Class.getConstructor instead of Refl, so a
            // missing constructor raises NoSuchMethodException, which the catch below logs.
            final Constructor<?> constructor = classMetaData.getConstructor(Context.class);
            final Object metaData = constructor.newInstance(context);
            final Method set = Refl.getMethod(classMetaData, "set", String.class, Object.class);
            set.invoke(metaData, "gdpr.consent", true);
            // Values given to set take effect only once commit is called on the same MetaData
            // instance.
            final Method commit = Refl.getMethod(classMetaData, "commit");
            commit.invoke(metaData, (Object[])null);

            // A second MetaData instance is built for the second key and committed on its own; the
            // set and commit Method objects are reused because they belong to the class, not to an
            // instance.
            final Object ccpaMetaData = constructor.newInstance(context);
            set.invoke(ccpaMetaData, "privacy.consent", true);
            commit.invoke(ccpaMetaData, (Object[])null);

            Logger.debug(_tag, "Privacy options for Unity Ads set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring Unity Ads privacy options");
            Refl.LogException(e);
        }
    }

    /**
     * Each configure method catches its own exceptions, so a failure in one still lets the later
     * ones run. Util.getMainActivity is called once for each SDK that needs a Context.
     */
    public static void setOptions() {
        configureAppLovin(Util.getMainActivity());
        configureDTExchange(Util.getMainActivity());
        configureIronSource();
        configureLiftOffMonetize();
        configureMetaAudienceNetwork();
        configureUnityAds(Util.getMainActivity());
    }
}
