/*
 * Drives InAppPurchase through its JNI entry points the way the native core calls them. A
 * PlayStoreBilling store holds an in-app product "gems" and a subscription "vip", and a
 * PlayStoreInAppPurchase sits on top of it. NativeCore records each native callback as a string.
 * events() returns those calls without the Logger lines and then clears them, so each assertion
 * sees only what happened since the previous events(). Billing results arrive through the main
 * looper, so the tests idle the Robolectric main looper after a purchase and only then check
 * events.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.ProductType;
import com.bradero.ghsdk.stubs.NativeCore;
import com.bradero.ghsdk.stubs.PlayStoreBilling;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12-15: in-app purchases started from the native core's JNI entry points, on the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private PlayStoreBilling _store;

    @Before
    public void setUp() {
        // Clears the calls recorded by a previous test so they do not show up in this test's
        // events().
        NativeCore.clear();
        _store = new PlayStoreBilling();
        // Prices are given in micros: 1990000 appears as 1.99 in the events and in the product
        // JSON.
        _store.addProduct("gems", ProductType.INAPP, "Gems", "100 gems", 1990000, "EUR", "1,99 €");
        _store.addProduct("vip", ProductType.SUBS, "VIP", "VIP pass", 4490000, "USD", "$4.49");
        // The new object is not kept; the tests reach the purchase logic later only through
        // InAppPurchase.instance().
        new PlayStoreInAppPurchase(_store);
    }

    /** Calls a JNI entry point of InAppPurchase as the native core does. */
    static Object jni(String name, Object... args) throws Exception {
        return CoreTestBase.jni(InAppPurchase.class, name, args);
    }

    /** Native calls to the IAP callbacks (log lines left out), forgetting them. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String call : NativeCore.calls())
            if (!call.startsWith("Logger"))
                events.add(call);
        NativeCore.clear();
        return events;
    }

    private void start() throws Exception {
        // Handler pair 7, 8 comes back as the first two arguments of every InAppPurchaseOn...
        // event below.
        jni("_setInAppPurchaseEventHandlerFromJNI", 7L, 8L);
        // Initializes with the store's own public key, so purchase signatures verify;
        // paidPurchaseSucceedsAcknowledgedAndVerified swaps the key to show that a failed
        // verification drops the purchase.
        assertEquals(true, jni("_initializeFromJNI", _store.getPublicKey()));
    }

    private String buy(String id) throws Exception {
        // Marking the product paid first is what lets the purchase succeed; without it the flow
        // ends as in unpaidPurchaseEndsCancelled.
        _store.pay(id);
        assertEquals(true, jni("_purchaseProductFromJNI", id, 5L, 6L));
        // The purchase result is only delivered once the main looper runs, so the inventory is
        // read after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return InAppPurchase.instance()._billingHelper.getInventory().getPurchase(id).getPurchaseToken();
    }

    @Test
    public void startConnectsAndRestoresOwnedProducts() throws Exception {
        assertEquals(false, jni("_isReadyFromJNI"));
        start();
        assertEquals(true, jni("_isReadyFromJNI"));
        // With nothing owned yet, a restore reports only its completion.
        assertEquals(List.of("InAppPurchaseOnRestoreCompleted(7, 8)"), events());
        String token = buy("gems");

        // A second PlayStoreInAppPurchase on the same store plays a restart; events() throws away
        // whatever it reported, and the new start then restores "gems" with the earlier token.
        new PlayStoreInAppPurchase(_store); // the game starts again
        events();
        start();
        assertEquals(List.of("InAppPurchaseOnProductRestored(7, 8, gems, 1.99, EUR, " + token + ")",
                "InAppPurchaseOnRestoreCompleted(7, 8)"), events());
    }

    @Test
    public void productInformationFromJni() throws Exception {
        start();
        // "none" is unknown and left out, so two products come back, here in the order they were
        // asked for: vip, then gems.
        JSONObject answer = new JSONObject((String) jni("_getProductInformationFromJNI", "[\"vip\",\"none\",\"gems\"]"));
        assertEquals("", answer.getString("error"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("{\"id\":\"vip\",\"title\":\"VIP\",\"description\":\"VIP pass\",\"localizedPrice\":\"$4.49\","
                + "\"price\":4.49,\"currencyCode\":\"USD\"}", products.getJSONObject(0).toString());
        assertEquals(1.99, products.getJSONObject(1).getDouble("price"), 0);
        // A plain id instead of a JSON array gives only the error object.
        assertEquals("{\"error\":\"IAP error\"}", jni("_getProductInformationFromJNI", "gems"));
    }

    @Test
    public void unpaidPurchaseEndsCancelled() throws Exception {
        // Returns false before _initializeFromJNI, because the IAP is not ready yet.
        assertEquals(false, jni("_purchaseProductFromJNI", "gems", 5L, 6L)); // not ready
        start();
        events();
        assertEquals(false, jni("_purchaseProductFromJNI", "none", 5L, 6L));
        assertEquals(true, jni("_purchaseProductFromJNI", "gems", 5L, 6L));
        assertEquals(List.of("InAppPurchaseOnPurchaseStarted(7, 8, gems, 1.99, EUR)",
                "AppEventTrackInitiatedCheckoutEvent(gems, 1.99, EUR)"), events());
        shadowOf(Looper.getMainLooper()).idle();
        // The 5, 6 purchase callback gets false, code 1 and the message, while the failure event
        // carries an empty id, price 0.0 and an empty currency.
        assertEquals(List.of("InAppPurchasePurchasedProductCallback(5, 6, false, 1, The purchase was not paid)",
                "InAppPurchaseOnPurchaseFailed(7, 8, , 0.0, , 1)"), events());
    }

    @Test
    public void paidPurchaseSucceedsAcknowledgedAndVerified() throws Exception {
        start();
        events();
        String token = buy("vip");
        // A paid purchase is followed by a refresh, so the success events are followed by a
        // restore of "vip" with the same token and a completed restore.
        assertEquals(List.of("InAppPurchaseOnPurchaseStarted(7, 8, vip, 4.49, USD)",
                "AppEventTrackInitiatedCheckoutEvent(vip, 4.49, USD)",
                "InAppPurchasePurchasedProductCallback(5, 6, true, 0, )",
                "InAppPurchaseOnPurchaseSucceeded(7, 8, vip, 4.49, USD, " + token + ")",
                "InAppPurchaseOnProductRestored(7, 8, vip, 4.49, USD, " + token + ")",
                "InAppPurchaseOnRestoreCompleted(7, 8)"), events());
        assertTrue(InAppPurchase.instance()._billingHelper.getInventory().getPurchase("vip").isAcknowledged());

        // a purchase whose signature fails verification is dropped
        jni("_setBase64EncodedPublicKey", new PlayStoreBilling().getPublicKey());
        _store.pay("gems");
        assertEquals(true, jni("_purchaseProductFromJNI", "gems", 5L, 6L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("InAppPurchaseOnPurchaseStarted(7, 8, gems, 1.99, EUR)",
                "AppEventTrackInitiatedCheckoutEvent(gems, 1.99, EUR)"), events());
    }

    @Test
    public void eventsRefreshResetAndCurrency() throws Exception {
        // Refreshing before start reports NotInitialized instead of starting anything.
        assertEquals(Types.ResultCode.NotInitialized.toInt(), jni("_refreshInventoryFromJNI"));
        start();
        // The store currency stays empty until the inventory holds a purchase, and reads "EUR"
        // after "gems" is bought.
        assertEquals("", jni("_getStoreCurrencyFromJNI"));
        assertEquals(false, jni("_purchasesChangedFromJNI"));
        String token = buy("gems");
        assertEquals(true, jni("_purchasesChangedFromJNI"));
        jni("_resetPurchasesChangedFromJNI");
        assertEquals(false, jni("_purchasesChangedFromJNI"));
        assertEquals("EUR", jni("_getStoreCurrencyFromJNI"));
        events();

        // Setting a new handler while ready starts its own refresh, so together with the explicit
        // refresh the restore events for 3, 4 arrive twice.
        jni("_setInAppPurchaseEventHandlerFromJNI", 3L, 4L); // ready: a refresh follows for the new handler
        assertEquals(Types.ResultCode.Success.toInt(), jni("_refreshInventoryFromJNI"));
        shadowOf(Looper.getMainLooper()).idle();
        String restored = "InAppPurchaseOnProductRestored(3, 4, gems, 1.99, EUR, " + token + ")";
        assertEquals(List.of(restored, "InAppPurchaseOnRestoreCompleted(3, 4)", restored,
                "InAppPurchaseOnRestoreCompleted(3, 4)"), events());

        // After the purchases are reset, a refresh restores nothing, the currency is empty again
        // and buying "gems" yields a new token.
        assertEquals(Types.ResultCode.Success.toInt(), jni("_resetPurchasesFromJNI"));
        jni("_refreshInventoryFromJNI");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("InAppPurchaseOnRestoreCompleted(3, 4)"), events());
        assertEquals("", jni("_getStoreCurrencyFromJNI"));
        assertFalse(buy("gems").equals(token)); // bought again
    }
}
