/*
 * Tests the billing rules in BillingHelper and Inventory using real Play Billing types built from
 * JSON: purchase signature checks, the count-based multi-listener, price data taken from one-time
 * and subscription offers, and merging a refreshed inventory into an existing one. details builds
 * ProductDetails through its private String constructor, and phase builds one EUR pricing phase
 * for those JSON strings, so every product here comes from the same path Play's answers take.
 */
package com.bradero.ghsdk.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules jobs 12-15 rest on: signature check, multi-listener, price data of offers, inventory merge. */
@RunWith(RobolectricTestRunner.class)
public class VendingRulesTest {
    private static ProductDetails details(String json) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true); // Play builds them from its JSON answers
        return constructor.newInstance(json);
    }

    private static String phase(long micros, String formatted) {
        return "{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"" + formatted + "\"}";
    }

    @Test
    public void signatureCheck() throws Exception {
        // A fresh 1024-bit RSA pair; the key handed to BillingHelper is Base64 of the public key's
        // X.509 encoding, and the signature is SHA1withRSA over the JSON's bytes, the form the
        // check expects.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String json = "{\"productId\":\"gems\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        // Only the original JSON with its own signature verifies; a changed product id, an
        // undecodable signature or an empty key each give false, while a short key string that is
        // not a usable key throws IllegalArgumentException instead.
        assertTrue(new BillingHelper(key)._verifyPurchase(new Purchase(json, signature)));
        assertFalse(new BillingHelper(key)._verifyPurchase(new Purchase(json.replace("gems", "gold"), signature)));
        assertFalse(new BillingHelper(key)._verifyPurchase(new Purchase(json, "%%")));
        assertFalse(new BillingHelper("")._verifyPurchase(new Purchase(json, signature)));
        assertThrows(IllegalArgumentException.class, () -> new BillingHelper("AAAA")._verifyPurchase(new Purchase(json, signature)));
    }

    @Test
    public void multiListenerPassesTheLastResultOnceCountIsReached() {
        List<BillingResult> got = new ArrayList<>();
        // With a count of 2 the listener passes on only the second completion, the last result,
        // and ignores later ones; setPending(1) rearms it for one more completion.
        BillingHelper.CallbackResponseMultiListener multi = new BillingHelper.CallbackResponseMultiListener(2, got::add);
        BillingResult failed = BillingResult.newBuilder().setResponseCode(6).build();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        multi.onCallbackCompleted(failed);
        assertTrue(got.isEmpty());
        multi.onCallbackCompleted(ok);
        multi.onCallbackCompleted(failed); // beyond the count
        assertEquals(List.of(ok), got);
        multi.setPending(1);
        multi.onCallbackCompleted(failed);
        assertEquals(List.of(ok, failed), got);
    }

    @Test
    public void productInfoOfInAppAndSubscriptionOffers() throws Exception {
        BillingHelper helper = new BillingHelper("");
        // For an in-app product the price comes from oneTimePurchaseOfferDetails; without that
        // offer, or for null details, the result is null.
        ProductInfo info = helper.getProductInfo(details("{\"productId\":\"gems\",\"type\":\"inapp\",\"oneTimePurchaseOfferDetails\":"
                + phase(990000, "0,99 €") + "}"));
        assertEquals(990000, info.getPriceAmountMicros());
        assertEquals("0,99 €", info.getFormattedPrice());
        assertEquals("EUR", info.getPriceCurrencyCode());
        assertNull(helper.getProductInfo(details("{\"productId\":\"gems\",\"type\":\"inapp\"}")));
        assertNull(helper.getProductInfo(null));

        ProductDetails vip = details("{\"productId\":\"vip\",\"type\":\"subs\",\"subscriptionOfferDetails\":["
                + "{\"offerIdToken\":\"o1\",\"pricingPhases\":[" + phase(0, "Free") + "," + phase(2990000, "2,99 €") + "]},"
                + "{\"offerIdToken\":\"o2\",\"pricingPhases\":[" + phase(1990000, "1,99 €") + "]}]}");
        assertEquals(2990000, helper.getProductInfo(vip).getPriceAmountMicros()); // last phase of the first offer
        // The index picks the offer: index 1 is o2 with its only phase, and index 2, past the two
        // offers, gives null.
        assertEquals("1,99 €", helper.getProductInfo(vip, 1).getFormattedPrice());
        assertNull(helper.getProductInfo(vip, 2));
    }

    @Test
    public void inventoryMergeAddsAndReplacesButKeeps() throws Exception {
        Purchase old = new Purchase("{\"productId\":\"a\",\"purchaseToken\":\"t0\"}", "");
        Purchase kept = new Purchase("{\"productId\":\"c\",\"purchaseToken\":\"t1\"}", "");
        Purchase both = new Purchase("{\"productIds\":[\"a\",\"b\"],\"purchaseToken\":\"t2\"}", "");
        Inventory inventory = new Inventory();
        inventory.addPurchase(old);
        inventory.addPurchase(kept);
        Inventory refreshed = new Inventory();
        refreshed.addPurchase(both);
        refreshed.addSkuDetails(details("{\"productId\":\"b\",\"type\":\"inapp\"}"));

        // Merging goes by product id: both covers a and b, so it replaces old under a and is added
        // under b, while c, absent from the refreshed inventory, keeps its purchase, making 3
        // entries; product details are merged as well.
        inventory.merge(refreshed);
        assertSame(both, inventory.getPurchase("a"));
        assertSame(both, inventory.getPurchase("b"));
        assertSame(kept, inventory.getPurchase("c"));
        assertEquals(3, inventory.getAllPurchases().size());
        assertTrue(inventory.hasDetails("b"));
        refreshed.erasePurchase("a");
        assertSame(both, inventory.getPurchase("a")); // merged, not shared
    }
}
