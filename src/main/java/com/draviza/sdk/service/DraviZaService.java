/*
 * Handles intents whose action is "handle_payment_result_action" on the IntentService worker
 * thread and ignores any other action. A PaymentResult is rebuilt from seven string extras and
 * posted to the server under the stored user's token. When the server's reply says success, the
 * matching stored payment result is removed. Separately, a Firebase "loseOrder" event with device
 * details is logged whenever Play services are available, whether or not a user is stored.
 */
package com.draviza.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.DeviceAccountProvider;
import com.draviza.sdk.util.PaymentStore;
import com.draviza.sdk.lib.network.HttpClient;
import com.draviza.sdk.lib.network.listener.ResponseListener;
import com.draviza.sdk.pay.PaymentResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class DraviZaService extends IntentService {

    public DraviZaService() {

        super("DraviZaService");
    }

    /**
     * onCreate方法只会调用一次
     */
    @Override
    public void onCreate() {

        Logger.log("DraviZa Service onCreate");
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getAction();
        if ("handle_payment_result_action".equals(action)) {
            final PaymentResult result = new PaymentResult();
            result.setPurchaseDate(intent.getStringExtra("purchaseDate"));
            result.setProtocolVersion(intent.getStringExtra("protocolVersion"));
            result.setSignature(intent.getStringExtra("signature"));
            result.setPayToken(intent.getStringExtra("payToken"));
            result.setPayResult(intent.getStringExtra("payResult"));
            result.setChannelOrderNum(intent.getStringExtra("channelOrderNum"));
            result.setOrderNum(intent.getStringExtra("orderNum"));
            // The report runs before the analytics event, and the analytics block is wrapped so
            // that any exception while collecting device details or logging is swallowed and does
            // not leave onHandleIntent.
            reportPaymentResult(result);
            try {
                Bundle params = new Bundle();
                params.putString("PackageName", getPackageName());
                params.putString("DeviceId", ApiUrls.getInstance().getDeviceInfo().getDeviceId());
                params.putString("Version", "Android " + Build.VERSION.RELEASE);
                params.putString("Model", "Android " + Build.MODEL);
                params.putString("Brand", Build.BRAND);
                params.putString("NetWork", DeviceAccountProvider.getNetworkType(this));
                params.putString("Language", Locale.getDefault().getLanguage()); //获得当前语言
                // The event is sent only when the availability check returns exactly SUCCESS; any
                // other status skips it silently.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
                    FirebaseAnalytics.getInstance(this).logEvent("loseOrder", params);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 向服务器上报该用户的交易结果
     *
     * @param result 交易结果
     */
    private void reportPaymentResult(final PaymentResult result) {

        // With no stored user nothing is posted and the stored payment result is left in place.
        MAPIUser userSession = PaymentStore.loadUser(this);
        if (userSession == null) {
            // 用户还未登录
            return;
        }
        // 付款结果
        String url = ApiUrls.getInstance().getOrdersUrl() + result.getOrderNum() + "/payments";
        // The url above appends orderNum directly after getOrdersUrl(), so orderNum "A1" gives
        // "<ordersUrl>A1/payments". HashMap accepts null values, so a missing extra is sent as a
        // null field rather than being dropped.
        HashMap<String, String> params = new HashMap<>();
        params.put("orderNum", result.getOrderNum());
        params.put("payResult", result.getPayResult());
        params.put("payToken", result.getPayToken());
        params.put("signature", result.getSignature());
        params.put("channelOrderNum", result.getChannelOrderNum());
        params.put("purchaseDate", result.getPurchaseDate());
        params.put("protocolVersion", result.getProtocolVersion());
        // The stored session token goes with the request. Removal of the stored result only
        // happens in onSuccess below.
        HttpClient.getInstance().post(url, params, userSession.getToken(), new ResponseListener() {

            @Override
            public void onFailure(int errorCode, String errorMsg) {

            }

            @Override
            public void onSuccess(JSONObject jo) {

                // A reply without "code" defaults to -1, which counts as failure, so the stored
                // result is kept.
                int code = jo.optInt("code", -1);
                Logger.log("handlePaymentResult=" + jo);
                if (code == 0) {
                    String orderNum = null;
                    JSONObject data = jo.optJSONObject("data");
                    if (data != null) {
                        orderNum = data.optString("orderNum");
                    }
                    // optString gives "" for a missing key, so both the null check (no "data"
                    // object) and the empty check are needed. The result is removed only when the
                    // server echoes a non-empty orderNum.
                    if (orderNum != null && !"".equals(orderNum)) {
                        PaymentStore.removePaymentResult(getApplicationContext(), result);
                    }
                }
            }
        });
    }

    /**
     * onDestroy方法也只会调用一次
     */
    @Override
    public void onDestroy() {

        Logger.log("DraviZa Service onDestroy");
        super.onDestroy();
    }

}
