/*
 * Parses one store purchase record into its order id, product id, developer payload and purchase
 * token, and keeps the raw JSON text and its signature unchanged beside them.
 */
package com.draviza.sdk.pay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returns it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // The raw text is kept exactly as received, because a signature can only be checked
        // against the exact text that was signed, not a re-serialised copy.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException here. Any of the four fields that is absent comes
        // back from optString as an empty string, never as null.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
