/*
 * Parses a product description into its id, its price currency code and its price in micros, which
 * are millionths of the currency unit, so 1990000 means 1.99.
 */
package com.draviza.sdk.pay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getString makes a missing productId throw JSONException, while a missing currency or
        // price gives an empty string or 0.
        mSku = o.getString("productId");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    String getSku() {
        return mSku;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
