package com.bradero.ghsdk.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service (Google Play Billing), which this machine lacks:
 * a BillingClient of the real billing library that the SDK's BillingHelper gets through its
 * _createBillingClient hook (see com.bradero.ghsdk.PlayStoreInAppPurchase). It keeps the product
 * catalogue given by a run or test, the purchases of one player, signs each purchase with an RSA
 * key of its own (SHA1withRSA) and hands out the base64 public key. Queries, acknowledge and consume
 * are answered on the calling thread. A launched purchase ends after launchBillingFlow returned, on
 * the caller's looper (or, 100 ms later, on a thread of the store's own when the caller has none), UNPAID
 * (USER_CANCELED) unless pay(productId) was called for it.
 */
public class PlayStoreBilling extends BillingClient {
    private final KeyPair _keys;
    private final Map<String, String> _catalogue = new LinkedHashMap<>(); // product id -> product JSON
    private final Map<String, JSONObject> _purchases = new LinkedHashMap<>(); // token -> purchase JSON
    private final List<String> _paid = new ArrayList<>(); // one entry per flow a test said is paid
    private final ScheduledExecutorService _thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PlayStoreBilling");
        thread.setDaemon(true);
        return thread;
    });
    private PurchasesUpdatedListener _listener;
    private int _state = ConnectionState.DISCONNECTED;

    /**
     * Each store makes a fresh key pair, so its purchase signatures verify only against its own
     * getPublicKey, whereas real purchases are signed with the key of the app's Play Console
     * listing.
     */
    public PlayStoreBilling() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            _keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the X.509 public key that verifies this store's purchase signatures. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(_keys.getPublic().getEncoded());
    }

    /** Adds a product to the catalogue; type is BillingClient.ProductType.INAPP or SUBS. */
    public synchronized void addProduct(String productId, String type, String title, String description,
                                        long priceMicros, String currency, String formattedPrice) {
        try {
            JSONObject price = new JSONObject().put("priceAmountMicros", priceMicros)
                    .put("priceCurrencyCode", currency).put("formattedPrice", formattedPrice);
            JSONObject product = new JSONObject().put("productId", productId).put("type", type)
                    .put("title", title).put("name", title).put("description", description);
            if (ProductType.SUBS.equals(type)) {
                price.put("billingPeriod", "P1M").put("recurrenceMode", 1);
                JSONObject offer = new JSONObject().put("basePlanId", "monthly")
                        .put("offerIdToken", UUID.randomUUID().toString())
                        .put("pricingPhases", new JSONArray().put(price)).put("offerTags", new JSONArray());
                product.put("subscriptionOfferDetails", new JSONArray().put(offer));
            } else {
                product.put("oneTimePurchaseOfferDetails", price.put("offerIdToken", UUID.randomUUID().toString()));
            }
            _catalogue.put(productId, product.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's own call: the next purchase flow launched for productId is paid. */
    public synchronized void pay(String productId) {
        _paid.add(productId);
    }

    /** Hands this client to the BillingHelper that listens for its purchase updates. */
    public synchronized PlayStoreBilling connectTo(PurchasesUpdatedListener listener) {
        _listener = listener;
        return this;
    }

    private static BillingResult _result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult _notSupported() {
        return _result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported by the Play Store stand-in");
    }

    private static ProductDetails _details(String json) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    private Purchase _signed(JSONObject json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(_keys.getPrivate());
        String data = json.toString();
        signature.update(data.getBytes("UTF-8"));
        return new Purchase(data, Base64.getEncoder().encodeToString(signature.sign()));
    }

    private JSONObject _purchaseOf(String token) {
        return _purchases.get(token == null ? "" : token);
    }

    @Override
    public synchronized int getConnectionState() {
        return _state;
    }

    @Override
    public synchronized boolean isReady() {
        return _state == ConnectionState.CONNECTED;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        synchronized (this) {
            _state = ConnectionState.CONNECTED;
        }
        // The listener hears OK at once, on the calling thread and before startConnection returns,
        // whereas the real client binds to the Play Store service and answers later.
        listener.onBillingSetupFinished(_result(BillingResponseCode.OK, "Connected to the Play Store stand-in"));
    }

    @Override
    public synchronized void endConnection() {
        _state = ConnectionState.CLOSED;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        BillingResult result = _result(BillingResponseCode.OK, "");
        try {
            for (Object item : params.zza()) {
                QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
                String json;
                synchronized (this) {
                    json = _catalogue.get(product.zza());
                }
                if (json != null && new JSONObject(json).getString("type").equals(product.zzb()))
                    found.add(_details(json));
            }
        } catch (Exception e) {
            result = _result(BillingResponseCode.ERROR, e.toString());
        }
        listener.onProductDetailsResponse(result, found);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        BillingResult result = _result(BillingResponseCode.OK, "");
        try {
            synchronized (this) {
                for (JSONObject purchase : _purchases.values()) {
                    if (purchase.getString("type").equals(params.zza()))
                        owned.add(_signed(purchase));
                }
            }
        } catch (Exception e) {
            result = _result(BillingResponseCode.ERROR, e.toString());
        }
        listener.onQueryPurchasesResponse(result, owned);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = _result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        synchronized (this) {
            JSONObject purchase = _purchaseOf(params.getPurchaseToken());
            if (purchase != null) {
                try {
                    purchase.put("acknowledged", true);
                    result = _result(BillingResponseCode.OK, "");
                } catch (Exception e) {
                    result = _result(BillingResponseCode.ERROR, e.toString());
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed;
        synchronized (this) {
            consumed = _purchases.remove(params.getPurchaseToken() == null ? "" : params.getPurchaseToken()) != null;
        }
        listener.onConsumeResponse(consumed ? _result(BillingResponseCode.OK, "")
                : _result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"), params.getPurchaseToken());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady())
            return _result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        final List<ProductDetails> products = new ArrayList<>();
        for (Object item : params.zzh())
            products.add(((BillingFlowParams.ProductDetailsParams) item).zza());
        if (products.isEmpty())
            return _result(BillingResponseCode.DEVELOPER_ERROR, "No product to buy");

        Runnable end = new Runnable() {
            @Override
            public void run() {
                _endFlow(products.get(0));
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null)
            new Handler(looper).post(end);
        else
            _thread.schedule(end, 100, TimeUnit.MILLISECONDS); // the player's time in the flow
        return _result(BillingResponseCode.OK, "");
    }

    private void _endFlow(ProductDetails product) {
        BillingResult result;
        List<Purchase> bought = null;
        PurchasesUpdatedListener listener;
        synchronized (this) {
            listener = _listener;
            // The player's choice in a real flow is replaced by pay: a flow without a matching pay
            // entry always ends as USER_CANCELED.
            if (!_paid.remove(product.getProductId())) {
                result = _result(BillingResponseCode.USER_CANCELED, "The purchase was not paid");
            } else {
                try {
                    String token = UUID.randomUUID().toString();
                    JSONObject purchase = new JSONObject()
                            .put("orderId", "GPA." + UUID.randomUUID())
                            .put("productId", product.getProductId())
                            .put("type", product.getProductType())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("purchaseToken", token)
                            .put("quantity", 1)
                            .put("autoRenewing", ProductType.SUBS.equals(product.getProductType()))
                            .put("acknowledged", false);
                    _purchases.put(token, purchase);
                    bought = Collections.singletonList(_signed(purchase));
                    result = _result(BillingResponseCode.OK, "");
                } catch (Exception e) {
                    result = _result(BillingResponseCode.ERROR, e.toString());
                }
            }
        }
        if (listener != null)
            listener.onPurchasesUpdated(result, bought);
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported unsupported here, whereas the real client answers OK for the
        // features the installed Play Store supports.
        return _notSupported();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
        return _notSupported();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
        return _notSupported();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        return _notSupported();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        listener.onAlternativeBillingOnlyTokenResponse(_notSupported(), null);
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        listener.onExternalOfferReportingDetailsResponse(_notSupported(), null);
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        listener.onBillingConfigResponse(_notSupported(), null);
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        listener.onAlternativeBillingOnlyAvailabilityResponse(_notSupported());
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        listener.onExternalOfferAvailabilityResponse(_notSupported());
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        // The real client delivers the purchase history records; this one never has any.
        listener.onPurchaseHistoryResponse(_notSupported(), null);
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(_notSupported(), null);
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        // This older overload answers FEATURE_NOT_SUPPORTED and a null list, whereas the real
        // client delivers the owned purchases of that type, as the params overload above does.
        listener.onQueryPurchasesResponse(_notSupported(), null);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // The real client delivers SkuDetails for the requested ids; this one has no catalogue
        // path for that call.
        listener.onSkuDetailsResponse(_notSupported(), null);
    }
}
