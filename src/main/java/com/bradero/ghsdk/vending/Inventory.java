/*
 * Holds product details and purchases keyed by product id, and takes the instance lock on every
 * access, so billing callbacks on other threads can add entries while callers read. Readers get
 * snapshot lists, and merge adds or overwrites entries from another inventory but never removes
 * any.
 */
package com.bradero.ghsdk.vending;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap;
    Map<String, ProductDetails> mSkuMap;

    public Inventory() {
        mSkuMap = new HashMap<String, ProductDetails>();
        mPurchaseMap = new HashMap<String,Purchase>();
    }

    /**
     * Keys the same Purchase under each of its products, so getAllPurchases returns it once per
     * product.
     */
    synchronized public void addPurchase(Purchase purchase) {
        for(String sku : purchase.getProducts())
            mPurchaseMap.put(sku,purchase);
    }

    synchronized public void addSkuDetails(ProductDetails productDetails) {
        mSkuMap.put(productDetails.getProductId(), productDetails);
    }

    /**
     * Copies the maps, not the ProductDetails or Purchase objects inside them.
     */
    synchronized public Inventory copy() {
        Inventory copyContent = new Inventory();
        copyContent.mSkuMap = new HashMap<String,ProductDetails>(mSkuMap);
        copyContent.mPurchaseMap = new HashMap<String,Purchase>(mPurchaseMap);

        return copyContent;
    }

    synchronized public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku))
            mPurchaseMap.remove(sku);
    }

    /**
     * Builds a new list on each call, so changing it does not touch the inventory.
     */
    synchronized public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    synchronized public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    synchronized public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    synchronized public ProductDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    synchronized public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    synchronized public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    synchronized public void merge(Inventory localInventory) {
        // Takes a snapshot of the other inventory before copying its entries into this one.
        Inventory _localInventory = localInventory.copy();
        mSkuMap.putAll(_localInventory.mSkuMap);
        mPurchaseMap.putAll(_localInventory.mPurchaseMap);
    }
}
