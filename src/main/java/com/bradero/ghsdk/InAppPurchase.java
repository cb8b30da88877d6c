/*
 * Wraps a BillingHelper to launch purchases, look up product details and replay owned purchases,
 * reporting every outcome through an event handler. The default handler forwards events to
 * BradeRoSdkLib with a stored callback and parameter pair. initialize creates the helper and
 * routes its purchase updates to _handlePurchase; once the helper finishes initializing, it sets
 * the ready flag and refreshes the inventory. Purchases start either from purchaseProduct with a
 * Java listener or from the static FromJNI entry points with a callback pair, and each one-shot
 * listener is cleared after the next purchase update. The static entry points act on _instance and
 * return a failure value while it is null.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.bradero.ghsdk.vending.BillingHelper;
import com.bradero.ghsdk.vending.ProductInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages in-app purchases and forwards their events to the native side.
 */
class InAppPurchase
{
	private static final String _tag = "iap";
	/**
	 * Set by every constructor call, so it refers to the most recently created object; all static
	 * entry points read it.
	 */
	protected static InAppPurchase _instance = null;

	private boolean _ready = false; // true once the billing helper is initialized and ready to be used
	/**
	 * Raised by each successful purchase update; it is polled and cleared through
	 * _purchasesChangedFromJNI and _resetPurchasesChangedFromJNI.
	 */
	private boolean _purchasesChanged = false;
	private final Object _mutex = new Object();
	/**
	 * Zero means no callback is registered, and the default handler then drops events. The value
	 * is written under _mutex in _setInAppPurchaseEventHandlerFromJNI.
	 */
	protected long _callback = 0;
	protected long _callbackParam = 0;
	protected BillingHelper _billingHelper = null;

	/**
	 * Each method copies _callback while holding _mutex and returns early when it is zero. The
	 * BradeRoSdkLib call then runs outside the lock with the copied value, so the lock is not held
	 * during the forward.
	 */
	private final Types.InAppPurchaseEventCallback _eventHandlerDefault = new Types.InAppPurchaseEventCallback()
	{
		@Override
		public void onPurchaseFailed(String productId, double price, String currencyCode, int response)
		{
			long callback;
			synchronized (_mutex)
			{
				callback = _callback;
				if (callback == 0)
					return;
			}
			BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(callback, _callbackParam, productId, price, currencyCode, response);
		}

		@Override
		public void onPurchaseProductRestored(String productId, double price, String currencyCode, String receipt)
		{
			long callback;
			synchronized (_mutex)
			{
				callback = _callback;
				if (callback == 0)
					return;
			}
			BradeRoSdkLib.InAppPurchaseOnProductRestored(callback, _callbackParam, productId, price, currencyCode, receipt);
		}

		@Override
		public void onPurchaseRestoreCompleted()
		{
			long callback;
			synchronized (_mutex)
			{
				callback = _callback;
				if (callback == 0)
					return;
			}
			BradeRoSdkLib.InAppPurchaseOnRestoreCompleted(callback, _callbackParam);
		}

		@Override
		public void onPurchaseRestoreFailed(int response)
		{
			long callback;
			synchronized (_mutex)
			{
				callback = _callback;
				if (callback == 0)
					return;
			}
			BradeRoSdkLib.InAppPurchaseOnRestoreFailed(callback, _callbackParam, response);
		}

		@Override
		public void onPurchaseStarted(String productId, double price, String currencyCode)
		{
			long callback;
			synchronized (_mutex)
			{
				callback = _callback;
				if (callback == 0)
					return;
			}
			BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(callback, _callbackParam, productId, price, currencyCode);
		}

		@Override
		public void onPurchaseSucceeded(String productId, double price, String currencyCode, String receipt)
		{
			long callback;
			synchronized (_mutex)
			{
				callback = _callback;
				if (callback == 0)
					return;
			}
			BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(callback, _callbackParam, productId, price, currencyCode, receipt);
		}
	};
	/**
	 * Replaceable through setInternalInAppPurchaseEventHandler and may be null, so every use site
	 * checks for null first.
	 */
	private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;
	/**
	 * One-shot listeners: _handlePurchase invokes each of these at most once and then sets it back
	 * to null.
	 */
	private OnPurchaseFinishedListener _purchaseFinishedListener = null;
	private OnPurchaseProductFromJNIFinishedListener _purchaseProductFromJniListener = null;

	public static class IapResult {
		public String token;
		public boolean success;
		public int errorCode;
		public String message;

		/**
		 * A null source leaves every field of this result unchanged.
		 */
		void copy(IapResult onCopy) {
			if (onCopy == null) {
				return;
			}

			this.token = onCopy.token;
			this.success = onCopy.success;
			this.errorCode = onCopy.errorCode;
			this.message = onCopy.message;
		}
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(IapResult res);
	}

	public interface OnPurchaseProductFromJNIFinishedListener {
		void onPurchaseFinished(BillingResult res);
	}

	/**
	 * Creates an instance on first use. Because the constructor also assigns _instance, a later
	 * explicit construction replaces the shared object.
	 */
	public static InAppPurchase instance()
	{
		if(_instance == null)
			_instance = new InAppPurchase();
		return _instance;
	}

	/**
	 * Registers this object as the shared instance.
	 **/
	public InAppPurchase()
	{
		_instance = this;
	}

	/**
	 * Protected so that a subclass can supply a different helper; initialize calls it only while
	 * _billingHelper is null.
	 */
	protected BillingHelper _createBillingHelper(String publicKey)
	{
		return new BillingHelper(publicKey);
	}

	/**
	 * Runs for every purchase update that the helper reports. The pending listeners are notified
	 * first, then the event handler receives failure or success events, and a successful update
	 * ends with an inventory refresh.
	 */
	void _handlePurchase(BillingResult billingResult, Purchase purchase) {
		Logger.info(_tag, "purchase updated (" + billingResult.getDebugMessage() + "): " + (purchase != null ? purchase.toString() : ""));

		if(_purchaseFinishedListener != null) {
			IapResult result = new IapResult();
			// Success means response code 0. With a null purchase, the token is the empty string
			// rather than null.
			result.success = (billingResult.getResponseCode() == 0);
			result.token = purchase != null ? purchase.getPurchaseToken() : "";
			result.errorCode = billingResult.getResponseCode();
			result.message = billingResult.getDebugMessage();

			_purchaseFinishedListener.onPurchaseFinished(result);
			_purchaseFinishedListener = null;
		}

		if (_purchaseProductFromJniListener != null){
			_purchaseProductFromJniListener.onPurchaseFinished(billingResult);
			_purchaseProductFromJniListener = null;
		}

		// Any nonzero response code counts as failure. The handler gets one onPurchaseFailed per product in
		// the purchase. With a null purchase it gets a single event with an empty id, price 0 and
		// empty currency. No inventory refresh follows.
		if (billingResult.getResponseCode() != 0){
			Logger.error(_tag, "Purchase update error " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
			Logger.info(_tag, "purchase status: failed (code=" + billingResult.getResponseCode() + ", description=" + billingResult.getDebugMessage() + (purchase == null ? ", purchase=null" : "") + ")");

			if(_eventHandler != null) {
				if (purchase != null) {
					for (String productName : purchase.getProducts()) {
						// Price is the store amount in micros divided by one million; for example,
						// 990000 micros gives 0.99. Unknown products report a price of 0 and an
						// empty currency.
						ProductDetails skuDetails = _billingHelper.getSkuDetailsSync(productName);
						ProductInfo info = _billingHelper.getProductInfo(skuDetails);
						_eventHandler.onPurchaseFailed(productName, info != null ? info.getPriceAmountMicros() / 1000000d : 0, info != null ? info.getPriceCurrencyCode() : "", billingResult.getResponseCode());
					}
				}
				else {
					_eventHandler.onPurchaseFailed("", 0, "", billingResult.getResponseCode());
				}
			}
			return;
		}

		Logger.info(_tag, "purchase status: succeeded");

		_purchasesChanged = true;

		// A successful update with a null purchase sends no succeeded events, but it still sets
		// _purchasesChanged and refreshes the inventory.
		if(_eventHandler != null && purchase != null) {
			for(String productName: purchase.getProducts()) {
				ProductDetails skuDetails = _billingHelper.getSkuDetailsSync(productName);
				ProductInfo info = _billingHelper.getProductInfo(skuDetails);
				_eventHandler.onPurchaseSucceeded(productName, info != null ? info.getPriceAmountMicros() / 1000000d : 0, info != null ? info.getPriceCurrencyCode() : "", purchase.getPurchaseToken());
			}
		}

		// grant the benefit of the purchase to the player
		_refreshInventory();
	}

	/**
	 * Creates the billing helper and starts its initialization. Once the initialization
	 * completes, the ready flag is set and the inventory is refreshed.
	 * @param base64PublicKey
	 * @return always true
	 */
	public boolean initialize(String base64PublicKey) {
		// The helper is built only once. Later calls, even with a different key, change nothing
		// and still return true.
		if(_billingHelper == null) {
			_billingHelper = _createBillingHelper(base64PublicKey);
			// The purchase-update listener is attached before initialization starts, so every
			// update the helper reports afterwards reaches _handlePurchase.
			_billingHelper.setPurchaseUpdateListener(new BillingHelper.PurchaseUpdatedListener() {
				@Override
				public void onPurchaseUpdatedListener(BillingResult billingResult, Purchase purchase) {
					_handlePurchase(billingResult, purchase);
				}
			});

			Activity mainActivity = Util.getMainActivity();
			_billingHelper.initialize(mainActivity, new BillingHelper.InitializeResponseListener() {
				@Override
				public void onInitializeCompleted(boolean result) {
					// The ready flag takes the initialization result, and a refresh always
					// follows. When the result is false, that refresh reports
					// onPurchaseRestoreFailed instead of querying purchases.
					setReady(InAppPurchase.this, result);
					refreshInventoryFor(InAppPurchase.this);
				}
			});
		}

		return true;
	}

	/**
	 * Execute the request to purchase a product.
	 * The object responsible to handle the purchase events must implement the interface {@link Types.InAppPurchaseEventCallback}.
	 * It can be set using {@link #setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback)}.
	 * @param productId            str: id of the product in the store catalog.
	 * @param listener - notified when the purchase finishes.
	 * @return                   bool: true if the billing flow has been launched, or false in case of an error.
	 */
	public boolean purchaseProduct(String productId, OnPurchaseFinishedListener listener)
	{
		boolean retVal = false;

		try {
			// The listener is stored before the launch, and it is invoked and cleared by the next
			// purchase update rather than by this call.
			setPurchaseFinishedListener(listener);
			BillingResult result = _launchBillingFlow(productId);
			// Returns true only when the launch response code is 0. Any exception is logged and
			// yields false.
			retVal = (result.getResponseCode() == 0);
		} catch (Exception e) {
			Logger.error(_tag, e);
		}

		return retVal;
	}

	private BillingResult _launchBillingFlow(String productName) {

		// make sure billing is ready for purchases
		Logger.info(_tag, "starting to purchase product: " + productName);
		// When not ready, returns a result built locally with -1. Callers treat any nonzero response code as
		// failure.
		if (!_isReady()) {
			Logger.info(_tag, "In App Billing not initialized");
			return BillingResult.newBuilder().setResponseCode(-1).setDebugMessage("In App Billing not initialized").build();
		}

		// validate the product
		ProductDetails skuDetails = _billingHelper.getSkuDetailsSync(productName);
		ProductInfo info = _billingHelper.getProductInfo(skuDetails);
		if(info == null) {
			Logger.info(_tag, "The product " + productName + " does not exist");
			return BillingResult.newBuilder().setResponseCode(4).setDebugMessage("The product does not exist").build();
		}

		// The started event and the checkout tracking event are both sent before the billing flow
		// launches, so they are sent even when that launch then fails.
		if(_eventHandler != null) {
			_eventHandler.onPurchaseStarted(productName, info.getPriceAmountMicros() / 1000000d, info.getPriceCurrencyCode());
		}

		BradeRoSdkLib.AppEventTrackInitiatedCheckoutEvent(productName, info.getPriceAmountMicros() / 1000000d, info.getPriceCurrencyCode());
		Activity mainActivity = Util.getMainActivity();

		return _billingHelper.launchBillingFlow(mainActivity, skuDetails);
	}

	/**
	 * Return an array of JSON objects describing each product of the given list, or null on error.
	 */
	public JSONArray getProductInformation(List<String> productList)
	{
		// Any exception, including one thrown while no helper has been created yet, is logged and
		// turns into a null result.
		try {
			return _getProductInformation(productList);
		} catch (Exception e) {
			Logger.error(_tag, e);
			return null;
		}
	}

	private JSONArray _getProductInformation(List<String> productList) throws Exception {
		Logger.info(_tag, "getting product info for: " + Arrays.toString(productList.toArray()));
		// Products whose details produce no ProductInfo are skipped, so the array can hold fewer
		// entries than were requested. A null details list gives an empty array.
		List<ProductDetails> skuDetails = _billingHelper.getSkuDetailsSync(productList);

		JSONArray array = new JSONArray();
		if(skuDetails != null) {
			for(ProductDetails skuDetail: skuDetails) {
				ProductInfo info = _billingHelper.getProductInfo(skuDetail);
				if(info == null)
					continue;

				JSONObject jObj = new JSONObject();
				jObj.put("id", skuDetail.getProductId());
				jObj.put("title", skuDetail.getTitle());
				jObj.put("description", skuDetail.getDescription());
				jObj.put("localizedPrice", info.getFormattedPrice());
				// Same micros-to-units conversion as the purchase events; for example, 1990000
				// micros becomes 1.99.
				jObj.put("price", (double)info.getPriceAmountMicros() / 1000000d);
				jObj.put("currencyCode", info.getPriceCurrencyCode());

				array.put(jObj);
			}
		}

		Logger.info(_tag, "received product info: " + array.toString());

		return array;
	}

	/**
	 * Takes a JSON array of product id strings. On success it returns an object with a products
	 * array and an empty error string; on any failure, including a null _instance or malformed
	 * input, it returns a fixed error object that has no products key.
	 */
	private static String _getProductInformationFromJNI(String products) {
		try {
			JSONObject json = new JSONObject();

			// extract the list of products
			JSONArray productsArray = new JSONArray(products);
			ArrayList<String> productNames = new ArrayList<String>();
			for(int i = 0; i < productsArray.length(); ++i)
				productNames.add(productsArray.getString(i));

			JSONArray infoArray = _instance._getProductInformation(productNames);

			json.put("products", infoArray);
			json.put("error", "");

			return json.toString();
		} catch (Exception e) {
			Logger.error(_tag, e);
			return "{\"error\":\"IAP error\"}";
		}
	}

	/**
	 * Requires initialize to have created the helper first.
	 */
	public String getStoreCurrency()
	{
		return this._billingHelper.getStoreCurrencyCode();
	}

	/**
	 * Request the billing helper to reset the purchases status.
	 */
	public void resetPurchases()
	{
		_billingHelper.resetPurchases();
	}

	private static boolean _initializeFromJNI(String publicKey)
	{
		return InAppPurchase.instance().initialize(publicKey);
	}

	/**
	 * Before initialize has created a helper, the key is ignored rather than stored for later use.
	 */
	private static void _setBase64EncodedPublicKey(String publicKey) {
		if (InAppPurchase.instance()._billingHelper != null) {
			InAppPurchase.instance()._billingHelper.setBase64EncodedPublicKey(publicKey);
		}
	}

	/**
	 * The native callback listener is installed only after a launch returns code 0, so a launch
	 * that fails returns false without scheduling any callback.
	 */
	private static boolean _purchaseProductFromJNI(String productId, final long callback, final long callbackParam) {
		if (_instance == null) {
			return false;
		}

		try {
			BillingResult result = _instance._launchBillingFlow(productId);
			boolean retVal = (result.getResponseCode() == 0);
			if (!retVal) {
				return false;
			}

			_instance._purchaseProductFromJniListener = new OnPurchaseProductFromJNIFinishedListener() {
				@Override
				public void onPurchaseFinished(BillingResult res) {
					// Reports success as response code 0, together with the raw code and the debug
					// message from the purchase update.
					BradeRoSdkLib.InAppPurchasePurchasedProductCallback(callback, callbackParam, res.getResponseCode() == 0, res.getResponseCode(), res.getDebugMessage());
				}
			};

			return true;
		} catch (Exception e) {
			Logger.error(_tag, e);
			return false;
		}
	}

	/**
	 * Set the event handler to respond the in-app purchases events.
	 * @param handler
	 */
	protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback handler)
	{
		// Passing null silences every purchase event, because each call site checks the handler
		// before using it.
		_eventHandler = handler;
	}

	/**
	 * Restore the default event handler, which forwards the purchase events to the native callback.
	 */
	protected void restoreInternalInAppPurchaseEventHandler()
	{
		_eventHandler = _eventHandlerDefault;
	}

	/**
	 * Reports all the current purchases (if any) as restored products.
	 */
	private void _refreshInventory()
	{
		Logger.info(_tag, "start to refresh inventory");

		if (!_isReady()) {
			Logger.error(_tag, "inventory refresh aborted because IAP has not been initialized yet");
			if(_eventHandler != null)
				_eventHandler.onPurchaseRestoreFailed(268435456);
			return;
		}

		_billingHelper.refreshInventory(new BillingHelper.RefreshInventoryResponseListener() {
			@Override
			public void onRefreshCompleted() {
				for(Purchase purchase: _billingHelper.getInventory().getAllPurchases()) {
					for(String productId: purchase.getProducts()) {
						ProductDetails details = _billingHelper.getSkuDetailsSync(productId);
						ProductInfo info = _billingHelper.getProductInfo(details);

						double price = info != null ? info.getPriceAmountMicros() / 1000000d : 0.0;
						String currencyCode = info != null ? info.getPriceCurrencyCode() : "";

						if(_eventHandler != null) {
							_eventHandler.onPurchaseProductRestored(productId, price, currencyCode, purchase.getPurchaseToken());
						}

						Logger.debug(_tag, "refreshing inventory: [" + productId + ", " + price + ", " + currencyCode + "]");
					}
				}

				Logger.info(_tag, "refresh inventory finished correctly");

				if(_eventHandler != null) {
					_eventHandler.onPurchaseRestoreCompleted();
				}
			}
		});
	}

	/**
	 * The flag is read under _mutex so that callers on other threads see the value last written.
	 */
	private boolean _isReady()
	{
		boolean ready;
		synchronized (_mutex)
		{
			ready = _ready;
		}
		return ready;
	}

	private static boolean _isReadyFromJNI()
	{
		if (_instance == null)
			return false;
		return _instance._isReady();
	}

	private static boolean _purchasesChangedFromJNI() {
		if (_instance == null) {
			return false;
		}
		return _instance._purchasesChanged;
	}

	private static void _resetPurchasesChangedFromJNI() {
		if (_instance == null) {
			return;
		}

		_instance._purchasesChanged = false;
	}

	private static String _getStoreCurrencyFromJNI()
	{
		if (_instance == null)
			return "";
		return _instance.getStoreCurrency();
	}

	/**
	 * The pair is stored under _mutex so the default handler reads it consistently. If billing is
	 * already ready, an inventory refresh is scheduled so that the new callback receives the owned
	 * purchases.
	 */
	private static void _setInAppPurchaseEventHandlerFromJNI(long callback, long callbackParam)
	{
		if (_instance == null)
			return;

		synchronized (_instance._mutex)
		{
			_instance._callback = callback;
			_instance._callbackParam = callbackParam;
		}
		
		if (_instance._isReady())
			_refreshInventoryFromJNI();
	}

	// returns a Types.ResultCode value
	private static int _resetPurchasesFromJNI()
	{
		if (_instance == null)
			return Types.ResultCode.NotInitialized.toInt();
		_instance.resetPurchases();
		return Types.ResultCode.Success.toInt();
	}

	// returns a Types.ResultCode value
	private static int _refreshInventoryFromJNI()
	{
		if (_instance == null)
			return Types.ResultCode.NotInitialized.toInt();

		if (_instance._billingHelper == null)
			return Types.ResultCode.NotInitialized.toInt();

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				refreshInventoryFor(_instance);
			}
		});

		return Types.ResultCode.Success.toInt();
	}

	void setPurchaseFinishedListener(OnPurchaseFinishedListener purchaseFinishedListener) {
		_purchaseFinishedListener = purchaseFinishedListener;
	}

	/**
	 * Static setters used by the anonymous initialization listener; the write itself is not done
	 * under _mutex.
	 */
	static void setReady(InAppPurchase object, boolean value) {
		object._ready = value;
	}

	static void refreshInventoryFor (InAppPurchase object) {
		object._refreshInventory();
	}
}
