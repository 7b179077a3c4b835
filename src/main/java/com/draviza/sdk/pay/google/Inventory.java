/*
 * Collects the results of a product query in two maps keyed by product id. The package-private add
 * methods fill them and the public getters read them, returning null for an id never added.
 */
package com.draviza.sdk.pay.google;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and owned purchases that a query found, by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        // A second entry with the same id replaces the first.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
