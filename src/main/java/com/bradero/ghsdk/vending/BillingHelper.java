/*
 * Wraps the Play Billing client for one app: it connects the client, loads product details and
 * owned purchases into an Inventory, starts purchase flows and checks purchase signatures against
 * an RSA public key. Queries run asynchronously and fan out per product type and per product id,
 * and CallbackResponseMultiListener counters join those branches so each caller's listener fires
 * once. Every query goes through _billingClient, which initialize creates, so initialize has to
 * run first. New purchases arrive through onPurchasesUpdated, where they are verified,
 * acknowledged and reported to the registered PurchaseUpdatedListener, while refreshInventory
 * reloads owned purchases from the store and merges them into the shared inventory.
 */
package com.bradero.ghsdk.vending;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BillingHelper implements PurchasesUpdatedListener {

    ///////////////////////////////////////////////////////////////////////
    // Callbacks
    ///////////////////////////////////////////////////////////////////////

    public interface InitializeResponseListener {
        /**
         * Receives true when the client is connected, either at once if it already was or from the
         * setup callback, and false when setup returns a non-OK code.
         */
        void onInitializeCompleted(boolean success);
    }

    public interface RefreshInventoryResponseListener {
        void onRefreshCompleted();
    }

    public interface GetProductDetailsResponseListener {
        /**
         * Gets the details found for the requested ids, in request order; ids the store returned
         * nothing for are left out, so the list may be empty.
         */
        void onGetSkuDetailsCompleted(List<ProductDetails> skuDetailsList);
    }

    public interface CallbackResponseListener {
        void onCallbackCompleted(BillingResult result);
    }

    public interface PurchaseUpdatedListener {
        /**
         * Called with a null purchase when a purchase update carries a non-OK code, and with the
         * purchase once a verified purchase is in the PURCHASED state.
         */
        void onPurchaseUpdatedListener(BillingResult result, Purchase purchase);
    }

    /**
     * Joins several asynchronous callbacks: each completion decrements a counter, and the wrapped
     * listener is called once, when the count reaches exactly zero, with the result of that last
     * completion, so earlier results are not forwarded. Example: with pending 3, the first two
     * calls count down to 2 and 1, and the third reaches 0 and forwards its result.
     */
    public static class CallbackResponseMultiListener implements CallbackResponseListener {

        /**
         * Lets the count be set after construction, when the number of branches is only known
         * inside a callback as in _queryPurchases; it has to be set before any branch completes.
         */
        synchronized public void setPending(int pending) {
            _pending = pending;
        }

        private int _pending;
        private final CallbackResponseListener _listener;

        CallbackResponseMultiListener(int pending, CallbackResponseListener listener) {
            _pending = pending;
            _listener = listener;
        }

        @Override
        synchronized public void onCallbackCompleted(BillingResult result) {
            --_pending;

            if (_pending == 0 && _listener != null) {
                _listener.onCallbackCompleted(result);
            }
        }
    }

    private static final String _tag = "billing";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * The name of the cryptographic algorithm to be used.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Long-lived store shared by the public methods; getSkuDetails fills it directly and
     * refreshInventory merges fresh results into it.
     */
    private final Inventory _inventory = new Inventory();
    /**
     * Built once by initialize through _createBillingClient, which subclasses can override to
     * supply their own client.
     */
    protected BillingClient _billingClient;
    /**
     * The base64-encoded public key.
     */
    private String _publicKeyBase64;

    /**
     * Set true by a successful setup and false on disconnect; connect skips startConnection while
     * it is true, and resetPurchases does nothing while it is false.
     */
    private boolean _connected = false;

    /**
     * Optional; while null, purchase updates are still verified and acknowledged but nobody is
     * told.
     */
    PurchaseUpdatedListener _purchaseUpdateListener = null;

    // Constructor, takes in the store specific public key.
    public BillingHelper(String base64PublicKey) {
        // An empty key is accepted here, but then _verifyPurchase rejects every purchase.
        _publicKeyBase64 = base64PublicKey;
    }

    // Generate a RSA public key based on the provided base64-encoded
    // public key.
    public static PublicKey _generatePublicKey(String base64PublicKey) {
        // Decodes the Base64 text to X.509 key bytes and builds an RSA key from them; malformed
        // key bytes end in IllegalArgumentException, which the callers here do not catch.
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // This should never happen.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(_tag, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Package-level accessors let code holding a BillingHelper, including the anonymous callbacks
     * below, reach its private inventory and connection flag.
     */
    static Inventory getInventoryOf(BillingHelper bh) {
        return bh._inventory;
    }

    static void setConnected(BillingHelper bh, boolean flag) {
        bh._connected = flag;
    }

    /**
     * Reports through the optional listener in all three cases: an ERROR result at once for
     * purchases not in the PURCHASED state, such as PENDING ones, an OK result at once for
     * purchases already acknowledged, and otherwise the store's answer once it arrives.
     */
    void _acknowledgePurchase(Purchase purchase, CallbackResponseListener listener) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (listener != null) {
                listener.onCallbackCompleted(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                .setDebugMessage("Purchase is not completed")
                                .build());
            }

            return;
        }

        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledge =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // Acknowledging is asynchronous, so the listener runs from the client's callback and
            // not before this method returns.
            _billingClient.acknowledgePurchase(acknowledge, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    Log.d(_tag, "Acknowledge purchase result: " + result.getResponseCode() + ", " + result.getDebugMessage());
                    if (listener != null) {
                        listener.onCallbackCompleted(result);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onCallbackCompleted(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.OK)
                                .build());
            }
        }
    }

    /**
     * Registers this helper as the purchases-updated listener, so outcomes of launchBillingFlow
     * reach onPurchasesUpdated, and enables pending purchases for one-time products, which then
     * arrive in the PENDING state.
     */
    protected BillingClient _createBillingClient(Context context) {
        return BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * Acknowledges a completed purchase without waiting for the answer and tells the listener at
     * once; pending and other states are only logged, and no branch here adds the purchase to the
     * inventory.
     */
    void _handlePurchase(BillingResult result, Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            _acknowledgePurchase(purchase, null);
            if (_purchaseUpdateListener != null)
                _purchaseUpdateListener.onPurchaseUpdatedListener(result, purchase);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.d(_tag, "Purchase pending");
        } else {
            Log.d(_tag, "Purchase unspecified state");
        }
    }

    /**
     * Queries one product id of one type and stores every returned ProductDetails in the given
     * inventory under its product id. The listener gets the result exactly once, on failure or
     * success, which is what the counters above rely on.
     */
    protected void _queryDetails(final Inventory inventory, String sku, String type, final CallbackResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(type)
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        _billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (listener != null) {
                        listener.onCallbackCompleted(result);
                    }

                    return;
                }

                for (ProductDetails productDetails : productDetailsList) {
                    inventory.addSkuDetails(productDetails);
                }

                if (listener != null) {
                    listener.onCallbackCompleted(result);
                }
            }
        });
    }

    /**
     * Loads owned purchases of one type into the inventory, acknowledges each without waiting, and
     * fetches details for every product id of each purchase. The listener fires once: directly on
     * error or when nothing is owned, otherwise after all per-purchase detail queries finish.
     */
    protected void _queryPurchases(final Inventory inventory, String type, final CallbackResponseListener listener) {
        final BillingHelper.CallbackResponseMultiListener multiListener = new BillingHelper.CallbackResponseMultiListener(0, listener);

        _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                Log.d(_tag, "onQueryPurchasesResponse: code=" + result.getResponseCode() + " message=" + result.getDebugMessage() + " purchases=" + (list == null ? "null" : list.size()));
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (listener != null) {
                        listener.onCallbackCompleted(result);
                    }
                    return;
                } else if (list == null || list.size() == 0) {
                    if (listener != null) {
                        listener.onCallbackCompleted(result);
                    }
                    return;
                }
                // Example: with two purchases, one covering products a and b and one covering
                // none, pending becomes 2; the second purchase counts down at once, and the first
                // counts down after its skuListener has seen both detail answers.
                multiListener.setPending(list.size());
                for (Purchase purchase : list) {
                    Log.d(_tag, "onQueryPurchasesResponse: purchase=" + purchase.toString());
                    inventory.addPurchase(purchase);
                    _acknowledgePurchase(purchase, null);
                    if (purchase.getProducts().size() > 0) {
                        // Inner counter for this purchase's product ids; it counts multiListener
                        // down once, when all of them have answered.
                        BillingHelper.CallbackResponseMultiListener skuListener = new BillingHelper.CallbackResponseMultiListener(purchase.getProducts().size(), multiListener);
                        for (String sku : purchase.getProducts()) {
                            _queryDetails(inventory, sku, type, skuListener);
                        }
                    } else
                        multiListener.onCallbackCompleted(result);
                }
            }
        });
    }

    /**
     * Verifies the signature of a purchase.
     */
    protected boolean _verifyPurchase(Purchase purchase) {
        // With no key configured every purchase fails, so onPurchasesUpdated handles none of them.
        if (_publicKeyBase64.isEmpty()) {
            Log.e(_tag, "Cannot verify purchase: base64-encoded public key was not specified in the GHSDK configuration");
            return false;
        }
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // The key is decoded on every call, and an invalid key throws from here, outside the try
        // blocks below.
        PublicKey key = _generatePublicKey(_publicKeyBase64);

        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(_tag, "Base64 decoding failed.");
            return false;
        }

        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(key);
            // The signature covers the raw original JSON text, turned into bytes with the platform
            // default charset by getBytes().
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e(_tag, "Signature verification failed.");
                return false;
            }

            Log.d(_tag, "Purchase signature verified");
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(_tag, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(_tag, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(_tag, "Signature exception.");
        }

        // Each caught exception ends here, so a verification error counts as a failed signature.
        return false;
    }

    /**
     * The listener must be non-null, since each path calls it. When already connected it answers
     * true at once; otherwise it starts a connection and answers from the setup callback.
     */
    void connect(final InitializeResponseListener listener) {
        if (_connected) {
            listener.onInitializeCompleted(true);
            return;
        }

        _billingClient.startConnection(new BillingClientStateListener() {
            // Clearing the flag makes the next connect call start a new connection instead of
            // reporting true.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.

                _connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(_tag, "connected: " + result.getDebugMessage());

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                    listener.onInitializeCompleted(false);

                    return;
                }

                _connected = true;
                listener.onInitializeCompleted(true);
            }
        });
    }

    /**
     * Get the price data of a product, using the first offer of a subscription.
     *
     * @return Null if the product has no price data.
     */
    public ProductInfo getProductInfo(ProductDetails productDetails) {
        // Offer index 0 is the same offer launchBillingFlow buys for subscriptions.
        return getProductInfo(productDetails, 0);
    }

    /**
     * Returns the live shared inventory, not a copy, so later queries and merges show through it.
     */
    public Inventory getInventory() {
        return _inventory;
    }

    /**
     * Get the price data of a product, using the given offer of a subscription.
     *
     * @return Null if the product or offer has no price data.
     */
    public ProductInfo getProductInfo(ProductDetails productDetails, int phaseIndex) {
        // phaseIndex selects which subscription offer to read, not a pricing phase, and one-time
        // products ignore it; product types other than INAPP and SUBS give null.
        if (productDetails == null) return null;

        if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOffer = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimePurchaseOffer == null) return null;

            return ProductInfo.newBuilder()
                    .setFormattedPrice(oneTimePurchaseOffer.getFormattedPrice())
                    .setPriceAmountMicros(oneTimePurchaseOffer.getPriceAmountMicros())
                    .setPriceCurrencyCode(oneTimePurchaseOffer.getPriceCurrencyCode())
                    .build();
        } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails == null || phaseIndex >= subscriptionOfferDetails.size())
                return null;

            ProductDetails.SubscriptionOfferDetails offerDetails = subscriptionOfferDetails.get(phaseIndex);
            if (offerDetails == null) return null;

            List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
            if (pricingPhases.size() == 0) return null;

            // Use the last pricing phase of the offer.
            ProductDetails.PricingPhase finalPhase = pricingPhases.get(pricingPhases.size() - 1);
            // Example: for an offer with an introductory phase followed by a regular phase, the
            // regular phase's price is returned.
            return ProductInfo.newBuilder()
                    .setFormattedPrice(finalPhase.getFormattedPrice())
                    .setPriceAmountMicros(finalPhase.getPriceAmountMicros())
                    .setPriceCurrencyCode(finalPhase.getPriceCurrencyCode())
                    .build();
        }

        return null;
    }

    /**
     * Only ids missing from the shared inventory are queried, each as both INAPP and SUBS, so
     * cached ids cost no request. When every id is cached, the listener runs synchronously before
     * this method returns.
     */
    public void getSkuDetails(final List<String> skuList, final GetProductDetailsResponseListener listener) {
        final List<String> skusToAdd = new ArrayList<>();
        for (String sku : skuList) {
            if (!_inventory.hasDetails(sku))
                skusToAdd.add(sku);
        }

        _queryDetails(_inventory, skusToAdd, new CallbackResponseListener() {
            @Override
            public void onCallbackCompleted(BillingResult result) {
                // Answers from the inventory rather than from the query results, so cached and
                // newly fetched details both come back, in the order of skuList, and ids still
                // unknown are skipped.
                List<ProductDetails> toReturn = new ArrayList<>();
                for (String skuInList : skuList) {
                    if (getInventoryOf(BillingHelper.this).hasDetails(skuInList))
                        toReturn.add(getInventoryOf(BillingHelper.this).getSkuDetails(skuInList));
                }

                if (listener != null)
                    listener.onGetSkuDetailsCompleted(toReturn);
            }
        });
    }

    /**
     * Blocks the calling thread until getSkuDetails calls back; the latch also works when the
     * callback has already run before await. Returns null instead of an empty list when nothing
     * was found.
     */
    public List<ProductDetails> getSkuDetailsSync(final List<String> skuList) {
        final CountDownLatch lock = new CountDownLatch(1);
        final List<ProductDetails> skuDetailsResponse = new ArrayList<>();
        getSkuDetails(skuList, new GetProductDetailsResponseListener() {
            @Override
            public void onGetSkuDetailsCompleted(List<ProductDetails> skuDetailsList) {
                skuDetailsResponse.addAll(skuDetailsList);
                lock.countDown();
            }
        });

        try {
            lock.await();
        } catch (InterruptedException e) {
            // On interruption the wait ends early and whatever was collected so far is returned.
            e.printStackTrace();
        }
        if (skuDetailsResponse.size() == 0)
            return null;
        return skuDetailsResponse;
    }

    /**
     * Takes the currency of the first owned product that has details and a non-empty currency
     * code, reading the first offer for subscriptions. The order comes from a HashMap key set, so
     * with several currencies the choice is not defined. Returns an empty string when none
     * qualifies.
     */
    public String getStoreCurrencyCode() {
        List<String> ownedSkus = _inventory.getAllOwnedSkus();
        for (String sku : ownedSkus) {

            if (!_inventory.hasDetails(sku))
                continue;

            ProductInfo productInfo = getProductInfo(_inventory.getSkuDetails(sku));
            if (productInfo != null) {
                String code = productInfo.getPriceCurrencyCode();
                if (code != null && !code.equals(""))
                    return code;
            }
        }
        return "";
    }

    /**
     * The client is built only on the first call, so the context passed later is ignored; every
     * call then connects or reports the existing connection.
     */
    public void initialize(Context context, InitializeResponseListener listener) {
        if (_billingClient == null) {
            _billingClient = _createBillingClient(context);
        }

        connect(listener);
    }

    /**
     * Returns only whether the flow could start; the purchase outcome arrives later through
     * onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails) {
        Log.d(_tag, "Purchase started for product " + (productDetails != null ? productDetails.getProductId() : ""));

        if (productDetails == null) {
            return BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("Invalid product")
                    .build();
        }

        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        paramsBuilder.setProductDetails(productDetails);
        // Subscriptions are bought with the first offer's token, the same offer
        // getProductInfo(ProductDetails) prices.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            paramsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(paramsBuilder.build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult responseCode = _billingClient.launchBillingFlow(activity, billingFlowParams);

        return responseCode;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.d(_tag, "onPurchaseUpdated: code=" + result.getResponseCode() + " message=" + result.getDebugMessage() + " purchases=" + (purchases == null ? "null" : purchases.size()));
        // Only an OK update carries purchases to handle, and each must pass signature verification
        // first; purchases that fail are dropped after logging. A non-OK update, such as a
        // cancelled flow, goes to the listener with a null purchase.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d(_tag, "onPurchaseUpdated: purchase=" + purchase.toString());
                    Log.d(_tag, "onPurchaseUpdated: " + purchase.getOriginalJson());

                    if (_verifyPurchase(purchase)) {
                        _handlePurchase(result, purchase);
                    }
                }
            }
        } else if (_purchaseUpdateListener != null) {
            Log.d(_tag, "Before _purchaseUpdateListener.onPurchaseUpdatedListener " + _purchaseUpdateListener);
            _purchaseUpdateListener.onPurchaseUpdatedListener(result, null);
        }
    }

    /**
     * Collects purchases and their details of both types into a fresh inventory, then merges it
     * into the shared one: entries are added or overwritten, but purchases the store no longer
     * returns stay. The listener must be non-null.
     */
    public void refreshInventory(RefreshInventoryResponseListener listener) {
        final Inventory inventory = new Inventory();
        _queryPurchases(inventory, new CallbackResponseListener() {
            @Override
            public void onCallbackCompleted(BillingResult result) {
                getInventoryOf(BillingHelper.this).merge(inventory);

                listener.onRefreshCompleted();
            }
        });
    }

    /**
     * Consumes each PURCHASED purchase held in the inventory and, for each one the store consumes
     * with OK, erases all its product ids from the inventory; nothing is reported back to the
     * caller.
     */
    public void resetPurchases() {
        if (!_connected) {
            Log.d(_tag, "BillingClient not connected");
            return;
        }

        List<Purchase> purchases = _inventory.getAllPurchases();
        for (final Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                _billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    public void onConsumeResponse(BillingResult result, String msg) {
                        Log.d(_tag, "Purchase reset " + purchase.toString());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            for (String sku : purchase.getProducts())
                                _inventory.erasePurchase(sku);
                    }
                });
            }
        }
    }

    /**
     * Takes effect at the next verification, since the key is decoded per call.
     */
    public void setBase64EncodedPublicKey(String key) {
        _publicKeyBase64 = key;
    }

    public void setPurchaseUpdateListener(PurchaseUpdatedListener listener) {
        _purchaseUpdateListener = listener;
    }

    /**
     * Runs the INAPP and SUBS queries into the same inventory; the counter of 2 calls the listener
     * once both types finish, with the result of whichever finished last.
     */
    void _queryPurchases(final Inventory inventory, final CallbackResponseListener listener) {
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(2, listener);
        _queryPurchases(inventory, BillingClient.ProductType.INAPP, multiListener);
        _queryPurchases(inventory, BillingClient.ProductType.SUBS, multiListener);
    }

    /**
     * Null when the store returned nothing for the id or the wait was interrupted.
     */
    public ProductDetails getSkuDetailsSync(String sku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        List<ProductDetails> result = getSkuDetailsSync(skuList);
        if (result == null || result.size() == 0)
            return null;
        return result.get(0);
    }

    /**
     * An empty list answers OK at once, on the calling thread. Otherwise each id is queried
     * separately and the listener fires after all of them; the listener must be non-null here.
     */
    void _queryDetails(final Inventory inventory, final List<String> skus, final String type, final CallbackResponseListener listener) {
        if (skus.size() == 0) {
            listener.onCallbackCompleted(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
            return;
        }

        BillingHelper.CallbackResponseMultiListener multiListener = new BillingHelper.CallbackResponseMultiListener(skus.size(), listener);

        for (String sku : skus) {
            _queryDetails(inventory, sku, type, multiListener);
        }
    }

    /**
     * Each id is queried as both types, since the caller does not say which it is. Example: 3 ids
     * give 6 queries under two inner counters of 3 and an outer counter of 2, and the listener
     * fires after the sixth answer.
     */
    void _queryDetails(final Inventory inventory, final List<String> skus, final CallbackResponseListener listener) {
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(2, listener);
        _queryDetails(inventory, skus, BillingClient.ProductType.INAPP, multiListener);
        _queryDetails(inventory, skus, BillingClient.ProductType.SUBS, multiListener);
    }

}
