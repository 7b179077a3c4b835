/*
 * Runs one Google Play in-app purchase for a single product, started by an Intent that carries
 * SDKParams under "sdk_params". onCreate checks the parameters and sets up IabHelper. An
 * asynchronous inventory query follows: if the product is already owned, that purchase goes
 * straight to server verification; otherwise createOrder reads the SKU price, gets an order number
 * from ApiClient and launches the purchase flow with that number as developer payload. The
 * purchase result returns through onActivityResult to IabHelper and then to
 * mPurchaseFinishedListener, which verifies with the server, consumes the purchase and reports
 * success. Every ending publishes one event on EventPublisher (7 success, 8 parameter error or
 * cancel, 9 billing error) and finishes the activity; the fields hold the request state that these
 * callbacks share.
 */
package com.draviza.sdk.pay.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiClient;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.DateFormatter;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.PaymentStore;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePayActivity extends FragmentActivity {
    private String payWay;//支付类型
    private String serverId;//游戏服Id
    private String serverName;//游戏服Name
    private String roleId;//角色Id
    private String roleName;//角色Name
    private String mProductId;//产品Id
    private String mProductName;//产品名称
    private String mCpOrderId;//cp的orderId
    private String mCallbackInfo;//回调信息
    /**
     * Order number returned by the server in createOrder. It is sent as the purchase's developer
     * payload and is also attached to non-OK results in onActivityResult.
     */
    private String orderNum;
    private String notifyUrl;
    private boolean consumable;//是否消耗型商品
    /**
     * While true, a finished purchase is sent to verifyGooglePayResult before it is consumed; if
     * false, mPurchaseFinishedListener would consume it at once with no server check.
     */
    private boolean needServerVerify = true;//是否服务器验证

    /**
     * Created in connectGooglePay. Every billing callback checks it for null and ends with a
     * billing error if it is missing.
     */
    IabHelper mHelper;

    /**
     * Request code passed to launchPurchaseFlow and matched in onActivityResult. It is also used
     * as the status code when the device reports billing as unavailable.
     */
    public static final int MAPI_IN_APP_BILLING_RC = 10001;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, payParamError publishes event 8 with status 50001 and closes
        // the activity before any billing setup.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            payParamError("sdkParams can't be null");
        }
    }

    private void initPay(SDKParams params) {
        payWay = params.get("pay_way", "");
        String cpOrderId = params.get("cp_order_id", "");
        String productId = params.get("product_id", "");

        // params.get defaults to "", so an absent key and an empty value both fail these three
        // required checks. The return stops the rest of setup once the error has been published.
        if ("".equals(payWay)) {
            Logger.log("SDKParamKey.PAY_WAY can't be null");
            payParamError( "SDKParamKey.PAY_WAY can't be null");
            finish();
            return;
        }
        if ("".equals(cpOrderId)) {
            Logger.log("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }
        if ("".equals(productId)) {
            Logger.log("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }

        // Optional values default to ""; zone_id and zone_name become the server id and server
        // name sent with the order.
        notifyUrl = params.get("notify_url", "");
        mCallbackInfo = params.get("callback_info", "");
        mProductName = params.get("product_name", "");
        roleId = params.get("role_id", "");
        roleName = params.get("role_name", "");
        serverId = params.get("zone_id", "");
        serverName = params.get("zone_name", "");
        mCpOrderId = cpOrderId;
        mProductId = productId;
        consumable = true;

        // Billing starts only for the pay way "google"; any other non-empty value starts no
        // billing.
        if (payWay.equals("google")) {
            connectGooglePay();
        }

    }

    //创建订单
    private void createOrder() {

        // This dialog stays open until launchGooglePurchaseFlow or one of the error handlers
        // dismisses it.
        LoadingDialog.getInstance().show(GooglePayActivity.this, getString(R.string.bbg_tips_order_creating));
            try {
                List<String> additionalSkus = new ArrayList<String>();
                additionalSkus.add(mProductId);
                // A blocking query with SKU details for just this product, made from inside the
                // inventory callback; its SkuDetails supply the price and currency sent with the
                // order.
                Inventory inv = mHelper.queryInventory(true, additionalSkus, null);
                SkuDetails skuDetails = inv.getSkuDetails(mProductId);
                if(skuDetails==null){
                    inAppBillingError("query skuDetails error");
                    return;
                }
                Map<String, String> extra = new HashMap<>();
                extra.put("attach", mCallbackInfo);
                extra.put("cpOrderNum", mCpOrderId);
                extra.put("notifyUrl", notifyUrl);
                extra.put("productId", mProductId);
                extra.put("productType", "inapp");
                extra.put("outCreateTime", DateFormatter.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                extra.put("payCurrency", skuDetails.getPriceCurrencyCode());
                // Micros are divided by one million, so 4990000 micros becomes "4.99".
                extra.put("payMoney", String.valueOf((double) skuDetails.getPriceAmountMicros() / 1000000));
                // Role data from the Intent is used only when both roleId and serverId are
                // non-empty. Otherwise the RoleInfo saved in PaymentStore is used, and if none
                // exists no role keys are sent at all.
                if (!"".equals(roleId) && !"".equals(serverId)) {
                    extra.put("roleId", roleId);
                    extra.put("roleName", roleName);
                    extra.put("serverId", serverId);
                    extra.put("serverName", serverName);
                } else {
                    RoleInfo roleInfo = PaymentStore.getRoleInfo(GooglePayActivity.this);
                    if (roleInfo != null) {
                        extra.put("roleId", roleInfo.getRoleId());
                        extra.put("roleName", roleInfo.getRoleName());
                        extra.put("serverId", roleInfo.getZoneId());
                        extra.put("serverName", roleInfo.getZoneName());
                    }
                }
                ApiClient.getInstance().createOrder(GooglePayActivity.this, extra, new CreateOrderCallback() {
                    @Override
                    public void CreateOrderSuccess(String result) {
                        // Stored before launching so that the purchase flow can carry it as
                        // payload. A null or empty number ends with code 520109 instead.
                        orderNum = result;
                        if(orderNum!=null && !"".equals(orderNum)){
                            launchGooglePurchaseFlow();
                        }else{
                            payError(520109, "Create Order Exception");
                        }
                    }

                    @Override
                    public void CreateOrderFail(int errCode, String errMessage) {
                        payError(errCode, errMessage);
                    }
                });
            } catch (IabException e) {
                e.printStackTrace();
                // A failed inventory or SKU query is reported as code 4.
                payError(4, "query skuDetails error");
            }
    }

    private void connectGooglePay() {
        // Create the helper, passing it our context
        mHelper = new IabHelper(this, null);

        // Enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Runs when asynchronous setup completes; an inventory query must finish before
                // any new purchase can be created.
                Logger.log("Setup finished. result:" + result);

                if (!result.isSuccess()) {
                    // Unavailable billing is reported with the request code and a localized
                    // message; any other setup failure uses the generic unknown-error path.
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                        // 设备不支持
                        payError(MAPI_IN_APP_BILLING_RC, getString(R.string.common_google_play_services_notification_ticker));
                    } else {
                        // Oh noes, there was a problem.
                        inAppBillingError("Problem setting up in-app billing: " + result);
                    }
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    inAppBillingError("mHelper is null");
                    return;
                }

                //查询库存
                try {
                    // Inventory is queried first so that a purchase of this product that is
                    // already owned but not consumed is settled before a new one is bought.
                    mHelper.queryInventoryAsync(mGotInventoryCallback);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    inAppBillingError("Error querying inventory. Another async operation in progress.");
                }
            }
        });

    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryCallback = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.log("Query inventory finished.");
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }
            if (result.isFailure()) {
                inAppBillingError("Failed to query inventory: " + result);
                return;
            }
            Logger.log("Query inventory was successful.");
            // An owned purchase goes straight to verification, using the payload from its earlier
            // order. With no owned purchase, a fresh order is created. Because consumable is set
            // to true in initPay, this path always verifies.
            Purchase purchase = inventory.getPurchase(mProductId);
            if (purchase != null) {
                if (consumable) {
                    Logger.log("==>Inventory's Purchase Verify<==");
                    verifyGooglePayResult(purchase);
                } else {
                    finish();
                }
            } else {
                //创建订单
                createOrder();
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.log("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            // Cancellation is checked before isFailure, so a user cancel is reported through
            // payCancle (event 8) and not as a billing error.
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                payCancle();
                return;
            }

            if (result.isFailure()) {
                inAppBillingError("Error purchasing: " + result);
                return;
            }
            Logger.log("Purchase successful.");

            // Only a purchase whose SKU equals mProductId moves on. Any other SKU publishes no
            // event from this listener.
            if (purchase.getSku().equals(mProductId)) {
                try {
                    if (consumable) {
                        if (!needServerVerify) {
                            // A consume success leads to paySuccess through
                            // mConsumeFinishedListener; a consume failure shows a toast and
                            // publishes a billing error.
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } else {
                            verifyGooglePayResult(purchase);
                        }
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    inAppBillingError("Error consuming gas. Another async operation in progress.");
                }
            }
        }
    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.log("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            if (result.isSuccess()) {
                // Success is reported only after consumption succeeds, so the published Purchase
                // has already been consumed.
                paySuccess(purchase);
            } else {
                showToast(getString(R.string.bbg_tips_order_exception) + ":" + result.getResponse());
                inAppBillingError("Error while consuming: " + result);
            }

            Logger.log("End consumption flow.");
        }
    };


    private void launchGooglePurchaseFlow() {
        // Closes the order-creation dialog before the Play purchase screen appears.
        LoadingDialog.getInstance().dismiss();
        try{
            // orderNum is passed as the developer payload, and verifyGooglePayResult reads it back
            // with getDeveloperPayload to link the Play purchase to the server order.
            mHelper.launchPurchaseFlow(GooglePayActivity.this, mProductId, MAPI_IN_APP_BILLING_RC, mPurchaseFinishedListener, orderNum);

        } catch (IabHelper.IabAsyncInProgressException e) {
            inAppBillingError("Error launching purchase flow. Another async operation in progress.");
        }
    }


    //google支付结果验证
    private void verifyGooglePayResult(final Purchase purchase) {
        LoadingDialog.getInstance().show(GooglePayActivity.this, getString(R.string.bbg_tips_order_verify));
        HashMap<String, String> extra = new HashMap<>();
        // The payload carries the server order number; the original JSON, token and signature let
        // the server check the receipt, and getOrderId gives the Play order id.
        extra.put("orderNum", purchase.getDeveloperPayload());
        extra.put("payResult", purchase.getOriginalJson());
        extra.put("payToken", purchase.getToken());
        extra.put("signature", purchase.getSignature());
        extra.put("channelOrderNum", purchase.getOrderId());

        ApiClient.getInstance().verifyPay(GooglePayActivity.this, purchase.getDeveloperPayload(), extra, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                // A non-null order number from the server allows consumption. A null one, or a
                // failed request below, still allows it when PaymentStore already records the
                // payload's order number; otherwise the purchase stays unconsumed and a billing
                // error is published.
                if (returnOrderNum != null) {
                    startConsume(purchase);
                } else {
                    if(PaymentStore.containsOrder(GooglePayActivity.this, purchase.getDeveloperPayload())){
                        startConsume(purchase);
                    }else{
                        showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                        inAppBillingError("Error while consuming: returnOrderNum is null");
                    }
                }
            }

            @Override
            public void VerifyPayFail(int errCode, String errMessage) {
                if(PaymentStore.containsOrder(GooglePayActivity.this, purchase.getDeveloperPayload())){
                    startConsume(purchase);
                }else{
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + errCode);
                    inAppBillingError("Error verify:" + errMessage);
                }
            }
        });
    }

    private void startConsume(Purchase purchase) {
        // Also reached from the verify callbacks, so it checks the helper again before consuming.
        if (mHelper == null) {
            inAppBillingError("mHelper is null");
            return;
        }
        try {
            // Only one async IabHelper operation can run at once; if another is in progress, the
            // consume is abandoned with a toast and a billing error.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + e.getMessage());
            inAppBillingError("Error consuming. Another async operation in progress.");
        }
    }

    /**
     * Uses event 8 with status 50001, the same event id that payCancle uses without a ResultModel.
     */
    private void payParamError(String errorMsg) {
        LoadingDialog.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(50001);
        resultModel.setMsg(errorMsg);
        EventPublisher.instance().publish(8, resultModel);
        finish();
    }


    private void showToast(final String msg) {
        // Posts to the UI thread, so it works on whatever thread the billing or network callback
        // runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GooglePayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Publishes event 9 with IabHelper's unknown-error code, whatever the actual cause, and keeps
     * the detail only in the message.
     */
    private void inAppBillingError(String log) {
        LoadingDialog.getInstance().dismiss();
        Logger.log("Google in app billing Error: " + log);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(IabHelper.IABHELPER_UNKNOWN_ERROR);
        resultModel.setMsg(log);
        EventPublisher.instance().publish(9, resultModel);
        finish();
    }

    /**
     * Like inAppBillingError, but keeps the caller's status code, for example 4, 520109 or
     * MAPI_IN_APP_BILLING_RC.
     */
    private void payError(int code, String log) {
        LoadingDialog.getInstance().dismiss();
        Logger.log("app billing Error: " + log);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(log);
        EventPublisher.instance().publish(9, resultModel);
        finish();
    }

    private void payCancle() {
        LoadingDialog.getInstance().dismiss();
        Logger.log("app billing cancel");
        // Publishes event 8 with no ResultModel payload.
        EventPublisher.instance().publish(8);
        finish();
    }

    private void paySuccess(Purchase purchase) {
        LoadingDialog.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("Google Pay success");
        // The Purchase itself goes into the result data, so listeners of event 7 receive the
        // consumed purchase.
        resultModel.setData(purchase);
        EventPublisher.instance().publish(7, resultModel);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes go only to the superclass. A result arriving after the helper is
        // gone is ignored.
        if (requestCode == MAPI_IN_APP_BILLING_RC) {
            if (mHelper == null) return;
            // For any non-OK result that has data, the pay way, order ids and product id are added
            // as cancel_ extras before the Intent is passed on.
            if (resultCode != Activity.RESULT_OK) {
                if (data != null) {
                    data.putExtra("cancel_payWay",payWay);
                    data.putExtra("cancel_cpOrderNum", mCpOrderId);
                    data.putExtra("cancel_orderNum", orderNum);
                    data.putExtra("cancel_productId", mProductId);
                }
            }
            // IabHelper reads the result and calls mPurchaseFinishedListener, which continues the
            // flow.
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

}
