/*
 * Drives AdMob through its private JNI entry points as the native core calls them, against ads
 * served by StandInAds, and checks the AdMobOn and LoggerLog calls NativeCore records. setUp
 * resets the AdMob singleton, turns on debug logging and serves two ad units, unit-i in group-i
 * and unit-r in group-r. The local jni idles the main looper after each call so work AdMob posts
 * has run before assertions. The two dispatcher tests call the callback invocation handlers
 * directly with good and bad arguments, and PrivacyOptions is checked through its log lines.
 */
package com.bradero.ghsdk.reflection.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bradero.ghsdk.CoreTestBase.calls;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.bradero.ghsdk.CoreTestBase;
import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Types;
import com.bradero.ghsdk.Util;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.stubs.NativeCore;
import com.bradero.ghsdk.bridge.AdMob.AdLoadCBDispatcher;
import com.bradero.ghsdk.bridge.AdMob.FSContentCBDispatcher;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 17-21: AdMob from its JNI entry points on the AdMob stand-in, and PrivacyOptions. */
@RunWith(RobolectricTestRunner.class)
public class AdMobTest {
    private Activity _activity;

    @Before
    public void setUp() throws Exception {
        NativeCore.clear();
        Refl.setValueForPrivateStaticField(AdMob.class, "_instance", null);
        Refl.setValueForPrivateStaticField(Logger.class, "_logLevel", Types.LogLevel.Debug.toInt());
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only these two units are served; unit-x, loaded in loadsReportLoadedOrNoFill, is not,
        // which gives the failed load there.
        StandInAds.serveAdUnit("unit-i", "group-i", "coins", 5);
        StandInAds.serveAdUnit("unit-r", "group-r", "gems", 2);
    }

    @After
    public void tearDown() throws Exception {
        Refl.setValueForPrivateStaticField(Logger.class, "_logLevel", Types.LogLevel.None.toInt());
        Util.setMainActivity(null);
    }

    /** Calls a private JNI entry point as the native core does, then runs what it posted. */
    static Object jni(String name, Object... args) throws Exception {
        Object result = CoreTestBase.jni(AdMob.class, name, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void initialize() throws Exception {
        // The longs 5 and 6 come back as the first two arguments of every AdMob callback reported
        // afterwards, as in AdMobOnAdLoaded(5, 6, 11).
        jni("_initializeFromJNI", _activity, Arrays.asList("test-device"), 5L, 6L);
    }

    @Test
    public void initializeReportsInitialized() throws Exception {
        initialize();
        assertEquals(Arrays.asList("AdMobOnInitialized(5, 6, )"), calls("AdMob"));
    }

    @Test
    public void loadsReportLoadedOrNoFill() throws Exception {
        initialize();
        jni("_loadInterstitialAdFromJNI", "unit-i", 11L);
        jni("_loadRewardedAdFromJNI", "unit-x", 12L);
        List<String> got = calls("AdMobOnAd");
        assertEquals("AdMobOnAdLoaded(5, 6, 11)", got.get(0));
        // The unserved unit fails with LoadAdError code 3, reported with the NoFill result code.
        assertTrue(got.get(1), got.get(1).startsWith("AdMobOnAdFailedToLoad(5, 6, 12, " + Types.ResultCode.NoFill.toInt() + ", LoadAdError 3"));
        assertEquals(2, got.size());
    }

    @Test
    public void mediationGroupNameOfTheLoadedAd() throws Exception {
        initialize();
        jni("_loadRewardedAdFromJNI", "unit-r", 12L);
        // The group name is looked up by load hash; hash 13, with no loaded ad, gives an empty
        // string rather than null.
        assertEquals("group-r", jni("_getMediationGroupNameFromJNI", 12L));
        assertEquals("", jni("_getMediationGroupNameFromJNI", 13L));
    }

    @Test
    public void showsReportEachEventWithBothHashes() throws Exception {
        initialize();
        jni("_loadInterstitialAdFromJNI", "unit-i", 11L);
        jni("_loadRewardedAdFromJNI", "unit-r", 12L);
        jni("_showInterstitialAdFromJNI", 11L, 21L);
        // A second show while the first ad is on screen reports AdMobOnAdFailedToShowFSContent
        // instead of showing it again.
        jni("_showInterstitialAdFromJNI", 11L, 21L); // shown again while on screen
        Dialog ad = ShadowDialog.getLatestDialog();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ad.dismiss();
        jni("_showRewardedAdFromJNI", 12L, 22L);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // subList(3, 12) skips the initialization and the two loads. Each event carries the load
        // hash and then the show hash, 11 with 21 or 12 with 22, and only the rewarded show
        // reports AdMobOnUserEarnedReward before its dismissal.
        assertEquals(Arrays.asList(
                "AdMobOnAdShowedFSContent(5, 6, 11, 21)", "AdMobOnAdImpression(5, 6, 11, 21)",
                "AdMobOnAdFailedToShowFSContent(5, 6, 11, 21)", "AdMobOnAdClicked(5, 6, 11, 21)",
                "AdMobOnAdDismissedFSContent(5, 6, 11, 21)",
                "AdMobOnAdShowedFSContent(5, 6, 12, 22)", "AdMobOnAdImpression(5, 6, 12, 22)",
                "AdMobOnUserEarnedReward(5, 6, 12, 22)", "AdMobOnAdDismissedFSContent(5, 6, 12, 22)"),
                calls("AdMobOn").subList(3, 12));
    }

    @Test
    public void privacyOptionsConfigureDTExchangeAndLogEachAbsentSdk() {
        Util.setMainActivity(_activity);
        // With a main activity set, one network's options are set and logged at level 5, while
        // each of the five others logs a level-2 error, in this fixed order.
        PrivacyOptions.setOptions();
        List<String> logs = new ArrayList<>();
        for (String call : calls("LoggerLog(")) {
            if (call.contains(" privacy-options, ")) {
                logs.add(call);
            }
        }
        assertEquals(Arrays.asList(
                "LoggerLog(2, privacy-options, Error configuring AppLovin privacy options)",
                "LoggerLog(5, privacy-options, Privacy options for DT Exchange set)",
                "LoggerLog(2, privacy-options, Error configuring IronSource privacy options)",
                "LoggerLog(2, privacy-options, Error configuring LiftOff Monetize privacy options)",
                "LoggerLog(2, privacy-options, Error configuring Meta Audience Network privacy options)",
                "LoggerLog(2, privacy-options, Error configuring Unity Ads privacy options)"), logs);
    }

    @Test
    public void loadBeforeInitializeAndShowBeforeLoadOnlyWarn() throws Exception {
        // Loading before initialize and showing a hash whose load never succeeded each only log a
        // level-3 warning; no AdMob callback besides the initialization reaches the native core.
        jni("_loadInterstitialAdFromJNI", "unit-i", 11L);
        initialize();
        jni("_showRewardedAdFromJNI", 11L, 21L);
        assertEquals(Arrays.asList("AdMobOnInitialized(5, 6, )"), calls("AdMob"));
        assertEquals(Arrays.asList(
                "LoggerLog(3, admob, loadInterstitialAd: must be called after 'initialize()')",
                "LoggerLog(3, admob, showRewardedAd: ad unit with 11 hash is not ready yet)"), calls("LoggerLog(3"));
    }

    @Test
    public void loadDispatcherDropsWrongFormatAndBadArgumentsAndMapsErrorCodes() throws Throwable {
        // An interstitial load dispatcher for hash 7, called directly as a Proxy handler would be,
        // with null as the proxy.
        AdLoadCBDispatcherImpl dispatcher = new AdLoadCBDispatcherImpl(AdMob.instance(), AdMob.AdFormat.INTERSTITIAL, 7L, new AdMobListenerJNI(5, 6));
        Method failed = AdLoadCBDispatcher.class.getMethod("dispatchOnInterstitialAdFailedToLoad", LoadAdError.class);
        // Two rewarded callbacks on an interstitial dispatcher, a String passed as the loaded ad,
        // a call with no arguments and an AdError that is not a LoadAdError are all dropped
        // without any native call.
        dispatcher.invoke(null, AdLoadCBDispatcher.class.getMethod("dispatchOnRewardedAdFailedToLoad", LoadAdError.class), new Object[] {new LoadAdError(3, "m", "d")});
        dispatcher.invoke(null, AdLoadCBDispatcher.class.getMethod("dispatchOnRewardedAdLoaded", RewardedAd.class), new Object[] {null});
        dispatcher.invoke(null, AdLoadCBDispatcher.class.getMethod("dispatchOnInterstitialAdLoaded", InterstitialAd.class), new Object[] {"not an ad"});
        dispatcher.invoke(null, failed, null);
        dispatcher.invoke(null, failed, new Object[] {new AdError(3, "not a load error", "d")});
        assertEquals(new ArrayList<String>(), calls("AdMob"));

        // Code 3 is split by its message: Frequency cap reached. gives CapReached and No fill.
        // gives NoFill, while code 2 gives NetworkError and code 0 gives Unknown.
        String[] messages = {"Frequency cap reached.", "No fill.", "Network error.", "Internal error."};
        int[] codes = {3, 3, 2, 0};
        List<String> results = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            dispatcher.invoke(null, failed, new Object[] {new LoadAdError(codes[i], messages[i], "d")});
            // split(", ")[3] takes the result code, the fourth argument after the listener values
            // 5 and 6 and the load hash.
            results.add(calls("AdMobOnAdFailedToLoad").get(i).split(", ")[3]);
        }
        assertEquals(Arrays.asList("" + Types.ResultCode.CapReached.toInt(), "" + Types.ResultCode.NoFill.toInt(),
                "" + Types.ResultCode.NetworkError.toInt(), "" + Types.ResultCode.Unknown.toInt()), results);
    }

    @Test
    public void fullScreenDispatcherDropsBadArgumentsAndAnswersObjectMethods() throws Throwable {
        FSContentCBDispatcherImpl dispatcher = new FSContentCBDispatcherImpl(AdMob.instance(), 7L, new AdMobListenerJNI(5, 6));
        // A click with an extra argument and a failed show with a null error are dropped, leaving
        // only the impression.
        dispatcher.invoke(null, FSContentCBDispatcher.class.getMethod("dispatchOnAdClicked"), new Object[] {"extra"});
        dispatcher.invoke(null, FSContentCBDispatcher.class.getMethod("dispatchOnAdFailedToShowFullScreenContent", AdError.class), new Object[] {null});
        dispatcher.invoke(null, FSContentCBDispatcher.class.getMethod("dispatchOnAdImpression"), null);
        // The group hash is set only by a show; before it the events carry 0.
        assertEquals(Arrays.asList("AdMobOnAdImpression(5, 6, 7, 0)"), calls("AdMob"));

        // The dispatcher also answers Object methods called on the proxy: equals by identity,
        // hashCode as the identity hash and toString in Object's default form.
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FSContentCBDispatcher.class}, dispatcher);
        Object other = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FSContentCBDispatcher.class}, dispatcher);
        assertTrue(proxy.equals(proxy));
        assertFalse(proxy.equals(other));
        assertEquals(System.identityHashCode(proxy), proxy.hashCode());
        assertEquals(proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy)), proxy.toString());
        // Refl.invokeObjectMethod gives false for equals with no arguments and null for a method
        // that Object does not declare.
        assertEquals(false, Refl.invokeObjectMethod(proxy, Object.class.getMethod("equals", Object.class), null));
        assertNull(Refl.invokeObjectMethod(proxy, Runnable.class.getMethod("run"), null));
    }
}
