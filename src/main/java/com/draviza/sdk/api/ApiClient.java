/*
 * createOrder asks the server for an order number, and verifyPay posts a purchase's data against
 * that number. Both read the stored user from PaymentStore and send its token. Server answers
 * arrive on the main thread, because HttpClient posts its listener calls there. A missing user is
 * reported at once on the caller's thread. A response counts as success only when its code is 0.
 * Every failed verification records the request as a PaymentResult before its callback runs.
 */
package com.draviza.sdk.api;

import android.app.Activity;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.lib.network.HttpClient;
import com.draviza.sdk.lib.network.listener.ResponseListener;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.PaymentStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The server calls of the payment flow, made with the stored user's token.
 */
public class ApiClient {
    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * optString yields an empty string and optInt yields 0 for absent keys, so a missing field
     * never leaves a null here.
     */
    public MAPIUser parseUser(JSONObject data) {
        MAPIUser user = new MAPIUser();
        user.setId(data.optString("userUid"));
        user.setAccount(data.optString("account"));
        user.setToken(data.optString("token"));
        user.setOpenType(data.optString("openType"));
        user.setIsCreate(data.optInt("isCreate"));
        return user;
    }

    public void createOrder(final Activity activity, Map<String, String> params, final CreateOrderCallback callback) {
        MAPIUser user = PaymentStore.loadUser(activity);
        // Without a stored user or token, no request is sent; the caller gets code 110112 and the
        // account-error string at once.
        if (user == null || user.getToken() == null) {
            callback.CreateOrderFail(110112, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        HttpClient.getInstance().post(ApiUrls.getInstance().getOrdersUrl(), params, user.getToken(), new ResponseListener() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                callback.CreateOrderFail(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // A missing code defaults to -1, so a body without one counts as a failure.
                int code = json.optInt("code", -1);
                JSONObject data = json.optJSONObject("data");
                // Code 0 without a data object also fails, passing 0 as the error code.
                if (code != 0 || data == null) {
                    callback.CreateOrderFail(code, json.optString("desc"));
                } else {
                    callback.CreateOrderSuccess(data.optString("orderNum"));
                }
            }
        });
    }

    /**
     * A purchase that the server doesn't confirm is kept as a pending PaymentResult, which
     * customer service reports again later.
     */
    public void verifyPay(final Activity activity, String orderNum, final HashMap<String, String> params,
                          final VerifyPayCallback callback) {
        MAPIUser user = PaymentStore.loadUser(activity);
        if (user == null || user.getToken() == null) {
            // The purchase is recorded before the callback runs, so it is kept even if the
            // callback throws.
            keepPending(activity, params);
            callback.VerifyPayFail(110112, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        // The orders URL ends in a slash, so order "123" gives the orders URL followed by
        // "123/payments".
        String url = ApiUrls.getInstance().getOrdersUrl() + orderNum + "/payments";
        HttpClient.getInstance().post(url, params, user.getToken(), new ResponseListener() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                keepPending(activity, params);
                callback.VerifyPayFail(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                int code = json.optInt("code", -1);
                if (code != 0) {
                    keepPending(activity, params);
                    callback.VerifyPayFail(code, json.optString("desc"));
                } else {
                    JSONObject data = json.optJSONObject("data");
                    // Success passes the orderNum from the response data, or null when the
                    // response has no data or no orderNum.
                    callback.VerifyPaySuccess(data == null ? null : data.optString("orderNum", null));
                }
            }
        });
    }

    /**
     * Copies only these five keys from the request params. A missing key leaves its field null,
     * and purchaseDate and protocolVersion are never set here.
     */
    private void keepPending(Activity activity, Map<String, String> params) {
        PaymentResult result = new PaymentResult();
        result.setOrderNum(params.get("orderNum"));
        result.setPayResult(params.get("payResult"));
        result.setPayToken(params.get("payToken"));
        result.setSignature(params.get("signature"));
        result.setChannelOrderNum(params.get("channelOrderNum"));
        PaymentStore.addPaymentResult(activity, result);
    }
}
