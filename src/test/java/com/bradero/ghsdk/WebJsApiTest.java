/*
 * Tests the JavaScript bridge that a web page uses. Each call goes through
 * WebTestBase.page(method, params) with a JSON body holding callbackId and payload. The answer is
 * a script that calls window.bradero._internal.dispatch with that id and an array of results,
 * where getters put an error slot (null on success) before their value. _next hands out ids in
 * order from 0, so check and fails assume they make every call in a test, except where an id is
 * written out. openPage opens with checkpoint context {"level":3} and action data
 * {"offer":"gems"}.
 */
package com.bradero.ghsdk;

import static com.bradero.ghsdk.CoreTestBase.jni;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.stubs.NativeCore;
import com.bradero.ghsdk.stubs.PlayStoreBilling;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebJsApiTest extends WebTestBase {
    /**
     * JUnit makes a new instance for each test, so every test starts at id 0.
     */
    int _next = 0;

    /** A call as the injected script makes it, and the dispatch it is answered with. */
    void check(String method, String payload, String answer) throws Exception {
        int id = _next++;
        assertEquals("window.bradero._internal.dispatch(" + id + ", " + answer + ")",
                page(method, "{\"callbackId\":" + id + ",\"payload\":" + payload + "}"));
    }

    void openPage() throws Exception {
        open(true, "{\"level\":3}", "{\"offer\":\"gems\"}", false);
        load();
        // Loading the page must have injected the bridge script, which starts with a guard against
        // a second injection.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("if (!window.bradero)"));
    }

    @Test
    public void pageGetsNavigationAccountAndHeaderData() throws Exception {
        openPage();
        NativeCore.ghInfoHeader = "gh-info";
        check("_getCheckpointContext", "{}", "[{\"level\":3}]");
        check("_getActionData", "{}", "[{\"offer\":\"gems\"}]");
        check("_setAccount", "{\"account\":{\"id\":\"u1\",\"accessToken\":\"at\",\"refreshToken\":\"rt\"}}", "[null]");
        // The stored account comes back field for field after the null error slot.
        check("_getAccount", "{}", "[null,{\"id\":\"u1\",\"accessToken\":\"at\",\"refreshToken\":\"rt\"}]");
        check("_clearAccount", "{}", "[null]");
        check("_getGHInfoHeaderData", "{}", "[null,{\"data\":\"gh-info\"}]");
        // Exactly one AccountSet reached native, with the three account fields.
        assertEquals(1, calls("AccountSet(u1, at, rt)").size());
    }

    @Test
    public void pageReachesPrivacyOptionsThroughUmp() throws Exception {
        openPage();
        check("_isPrivacyOptionsFormRequired", "{}", "[false]");
        // With the default consent state, showing the form fails with code 42.
        check("_showPrivacyOptionsForm", "{}", "[{\"code\":42,\"description\":\"privacy options form error\"}]");
        check("_getConsentData", "{}", "[{\"consentStatus\":0}]");

        UserMessagingPlatform.getConsentInformation(activity).update(ConsentInformation.ConsentStatus.REQUIRED,
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
        check("_isPrivacyOptionsFormRequired", "{}", "[true]");
        // The form is now up and has not answered id 4, so the last evaluated script is still the
        // dispatch for id 3.
        String waiting = page("_showPrivacyOptionsForm", "{\"callbackId\":4,\"payload\":{}}");
        assertEquals("window.bradero._internal.dispatch(3, [true])", waiting); // the form is up
        // The negative button closes the form, and after idling id 4 is answered with [null].
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("window.bradero._internal.dispatch(4, [null])", shadowOf(web).getLastEvaluatedJavascript());

        String data = page("_getConsentData", "{\"callbackId\":5,\"payload\":{}}");
        // The dispatch wrapper is stripped to its result array, whose first entry is the consent
        // object.
        JSONObject consent = new JSONArray(data.substring(data.indexOf('['), data.length() - 1)).getJSONObject(0);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getInt("consentStatus"));
        // The consent object holds consentStatus plus one entry for each default shared
        // preference.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(activity).getAll().size(), consent.length() - 1);
        assertEquals("0000000000", consent.getString("IABTCF_PurposeConsents"));
    }

    @Test
    public void pageBuysThroughThePlayStore() throws Exception {
        PlayStoreBilling store = new PlayStoreBilling();
        store.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", "A bag", 990000, "EUR", "0,99 €");
        new PlayStoreInAppPurchase(store);
        // IAP is initialized with the store's key before the page opens, so purchases from the
        // page can be checked.
        jni(InAppPurchase.class, "_initializeFromJNI", store.getPublicKey());
        openPage();
        check("_getProductInfo", "{\"productId\":\"gems\"}", "[null,[{\"id\":\"gems\",\"title\":\"Gems\",\"description\":"
                + "\"A bag\",\"localizedPrice\":\"0,99 €\",\"price\":0.99,\"currencyCode\":\"EUR\"}]]");
        // The unpaid "gems" purchase fails with code 1 and the unknown "none" with code 2, each
        // followed by a null result.
        check("_purchase", "{\"productId\":\"gems\"}", "[{\"code\":1,\"description\":\"The purchase was not paid\"},null]");
        check("_purchase", "{\"productId\":\"none\"}", "[{\"code\":2,\"description\":\"Purchase error\"},null]");
    }

    void fails(String method, String payload, String error) throws Exception {
        int id = _next++;
        String js = page(method, "{\"callbackId\":" + id + ",\"payload\":" + payload + "}");
        assertTrue(js, js.startsWith("window.bradero._internal.dispatch(" + id + ", [{\"code\":" + error));
    }

    @Test
    public void badParamsGiveTheErrorObjectsTheCodeBuilds() throws Exception {
        openPage();
        // Params that are not an object, lack a callbackId, have a non-numeric one or lack a
        // payload give back only the bridge script, since there is no callback to dispatch to.
        for (String bad : new String[] { "[]", "{\"payload\":{}}", "{\"callbackId\":\"a\",\"payload\":{}}", "{\"callbackId\":0}" })
            assertTrue(page("_getAccount", bad).startsWith("if (!window.bradero)")); // nothing to dispatch to
        fails("_getProductInfo", "{\"productId\":\"\"}", "1,\"description\":\"'bradero.getProductInfo()' expects");
        fails("_purchase", "{}", "1,\"description\":\"'bradero.purchase()' expects");
        // An account without refreshToken, or one that is not an object, is rejected with code 43.
        fails("_setAccount", "{\"account\":{\"id\":\"u1\",\"accessToken\":\"at\"}}", "43,");
        fails("_setAccount", "{\"account\":\"u1\"}", "43,");
        // With no account stored, _getAccount answers error 45 and null, while _clearAccount
        // answers error 45 alone.
        fails("_getAccount", "{}", "45,\"description\":\"there is no account\"},null]");
        fails("_clearAccount", "{}", "45,\"description\":\"there is no account\"}]");
        // Only AccountGet and AccountClear reached native; the rejected _setAccount calls never
        // did.
        assertTrue(calls("Account").equals(java.util.Arrays.asList("AccountGet()", "AccountClear()")));

        // The malformed checkpoint "{level" and the empty action data are both served to the page
        // as {}.
        jni(ctrl, "_navigateFromJni", URL, "{level", "", false, 7L, 8L);
        idle();
        check("_getCheckpointContext", "{}", "[{}]");
        check("_getActionData", "{}", "[{}]");

        Object api = get("_jsInterface");
        // error() returns its message with the SDK_JS_ERROR prefix.
        assertEquals("SDK_JS_ERROR: oops", jni(api, "error", "oops"));
        // The log level is raised to Debug so that the page's log line is forwarded to native
        // exactly once.
        Refl.setValueForPrivateStaticField(Logger.class, "_logLevel", Types.LogLevel.Debug.toInt());
        jni(api, "log", "from the page");
        assertEquals(1, calls("LoggerLog(5, ghsdk-js-interface-java, from the page)").size());
    }
}
