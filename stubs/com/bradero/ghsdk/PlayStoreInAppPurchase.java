package com.bradero.ghsdk;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.bradero.ghsdk.stubs.PlayStoreBilling;
import com.bradero.ghsdk.vending.BillingHelper;

/**
 * Plugs the Play Store billing service stand-in (com.bradero.ghsdk.stubs.PlayStoreBilling) into the
 * SDK through its own factory hooks, InAppPurchase._createBillingHelper and
 * BillingHelper._createBillingClient. Constructing it before the native core calls
 * _initializeFromJNI makes it InAppPurchase.instance(). It sits in the SDK's package because
 * InAppPurchase is package-private.
 */
public class PlayStoreInAppPurchase extends InAppPurchase
{
	private final PlayStoreBilling _store;

	public PlayStoreInAppPurchase(PlayStoreBilling store)
	{
		_store = store;
	}

	@Override
	protected BillingHelper _createBillingHelper(String publicKey)
	{
		return new BillingHelper(publicKey) {
			@Override
			protected BillingClient _createBillingClient(Context context) {
				return _store.connectTo(this);
			}
		};
	}
}
