/*
 * Runs one in-app purchase through the DMM billing helper and reports the result as an event.
 * Launch parameters arrive as an SDKParams extra. After they are checked, connectDmmPay sets up
 * the helper and queries inventory. An unconsumed purchase of the same product is verified and
 * consumed before anything new is bought. Otherwise createOrder reads the price, asks the SDK
 * server for an order number, and launchDmmPurchaseFlow starts the purchase, whose result comes
 * back through onActivityResult to mPurchaseFinishedListener; every path ends by publishing an
 * event and finishing the activity, with mHelper shared by all callbacks and set to null on
 * destroy.
 */
package com.draviza.sdk.pay.dmm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiClient;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.google.IabException;
import com.draviza.sdk.pay.google.IabResult;
import com.draviza.sdk.pay.google.Inventory;
import com.draviza.sdk.pay.google.Purchase;
import com.draviza.sdk.pay.google.SkuDetails;
import com.draviza.sdk.util.DateFormatter;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.PaymentStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmmPayActivity extends FragmentActivity {

    static final String TAG = "BBGSDK-DmmPay";

    /**
     * Request code given to launchPurchaseFlow; onActivityResult forwards only results carrying
     * this code to the helper.
     */
    public static final int MAPI_IN_APP_BILLING_RC = 10001;

    /**
     * Payment channel from the "pay_way" param; only "dmm" starts billing, and the value is also
     * copied into the cancel extras.
     */
    private String payWay;
    private String mProductId;
    private String mProductName;
    private String mCpOrderId;
    /**
     * Server order number set in CreateOrderSuccess; it is handed to the purchase flow and added
     * to the cancel extras.
     */
    private String orderNum;
    private String notifyUrl;
    private String mCallbackInfo;
    /**
     * Set to true in initPay; when false, an already owned purchase just finishes the activity and
     * a new purchase is neither verified nor consumed.
     */
    private boolean consumable;
    //role info
    private String roleId;
    /**
     * These are sent with the order only when both roleId and serverId are non-empty; otherwise
     * the stored RoleInfo is used.
     */
    private String roleName;
    private String serverId;
    private String serverName;

    //is need server check,default true
    private boolean needServerVerify = true;

    // The helper object
    IabHelper mHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra goes straight to payParamError, which publishes the failure and
        // finishes.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            payParamError("sdkParams can't be null");
        }
    }

    /**
     * 初始化支付信息
     * @param sdkParams 支付参数
     */
    private void initPay(SDKParams sdkParams) {
        // Every value defaults to "", so an absent key and an empty value are treated alike; the
        // three required ones are checked in order and the first missing one ends the activity
        // with a status 50001 event.
        payWay = sdkParams.get("pay_way", "");
        String cpOrderId = sdkParams.get("cp_order_id", "");
        String productId = sdkParams.get("product_id", "");

        if ("".equals(payWay)) {
            Logger.d("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
            return;
        }
        if ("".equals(cpOrderId)) {
            Logger.d("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }
        if ("".equals(productId)) {
            Logger.d("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }
        //notify_url 为选传
        notifyUrl = sdkParams.get("notify_url", "");
        mCallbackInfo = sdkParams.get("callback_info", "");
        mProductName = sdkParams.get("product_name", "");
        roleId = sdkParams.get("role_id", "");
        roleName = sdkParams.get("role_name", "");
        serverId = sdkParams.get("zone_id", "");
        serverName = sdkParams.get("zone_name", "");

        mCpOrderId = cpOrderId;
        mProductId = productId;
        consumable = true;

        // Any other pay_way value passes the checks above but starts no billing step.
        if (payWay.equals("dmm")) {
            connectDmmPay();
        }
    }

    /**
     * 生成游戏订单号
     */
    private void createOrder() {
        // Runs on the worker thread started by mGotInventoryListener, so the synchronous inventory
        // query below does not block the callback's thread.
        LoadingDialog.getInstance().show(this, getString(R.string.bbg_tips_order_creating));
        try {
            List<String> inAppSkuList = new ArrayList<>();
            inAppSkuList.add(mProductId);
            // Queries details for this one product only; if the store returns no details for it,
            // the method ends in inAppBillingError.
            Inventory inventory = mHelper.queryInventory(true, inAppSkuList, null);
            SkuDetails dmmProductDetails = inventory.getSkuDetails(mProductId);
            if (dmmProductDetails != null) {
                Map<String, String> mapParames = new HashMap<>();
                mapParames.put("attach", mCallbackInfo);
                mapParames.put("cpOrderNum", mCpOrderId);
                mapParames.put("notifyUrl", notifyUrl);
                mapParames.put("productId", mProductId);
                mapParames.put("productType", "inapp");
                // Local creation time of the order, in yyyy-MM-dd HH:mm:ss form.
                mapParames.put("outCreateTime", DateFormatter.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                mapParames.put("payCurrency", dmmProductDetails.getPriceCurrencyCode());
                // The price is held in micro-units, so dividing by 1E6 gives the amount as a
                // double string; for example, 1200000000 micros becomes "1200.0".
                mapParames.put("payMoney", String.valueOf(dmmProductDetails.getPriceAmountMicros() / 1E6));
                // Both ids must be non-empty to use the launch values; if either is empty the
                // saved RoleInfo is used, and if none is saved the order carries no role fields.
                if (!"".equals(roleId) && !"".equals(serverId)) {
                    mapParames.put("roleId", roleId);
                    mapParames.put("roleName", roleName);
                    mapParames.put("serverId", serverId);
                    mapParames.put("serverName", serverName);
                } else {
                    RoleInfo roleInfo = PaymentStore.getRoleInfo(this);
                    if (roleInfo != null) {
                        mapParames.put("roleId", roleInfo.getRoleId());
                        mapParames.put("roleName", roleInfo.getRoleName());
                        mapParames.put("serverId", roleInfo.getZoneId());
                        mapParames.put("serverName", roleInfo.getZoneName());
                    }
                }

                ApiClient.getInstance().createOrder(this, mapParames, new CreateOrderCallback() {
                    @Override
                    public void CreateOrderSuccess(String os_order_num) {
                        orderNum = os_order_num;

                        // A null or empty order number from the server counts as failure with code
                        // 520109 instead of launching the purchase.
                        if (orderNum != null && !"".equals(orderNum)) {
                            launchDmmPurchaseFlow();
                        } else {
                            payError(520109, "Create Order Exception");
                        }
                    }

                    @Override
                    public void CreateOrderFail(int code, String msg) {
                        payError(code, msg);
                    }
                });
            } else {
                inAppBillingError("query skuDetails error");
            }
        } catch (IabException e) {
            // A failed inventory query is reported as code 4, not the generic unknown-error code
            // that inAppBillingError uses.
            e.printStackTrace();
            payError(4, "query skuDetails error");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                // mHelper is null here when onDestroy ran before the query finished.
                inAppBillingError("mHelper is null");
                return;
            }


            // Is it a failure?
            if (result.isFailure()) {
                inAppBillingError("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // An owned purchase of the same product was never consumed; it is verified and
            // consumed first, and a new order starts only when none is owned.
            Purchase purchase = inventory.getPurchase(mProductId);
            if (purchase != null) {
                if (consumable) {
                    Logger.d("==>Inventory's Purchase Verify<==");
                    verifyDmmPayResult(purchase);
                } else {
                    //非消耗型商品
                    finish();
                }
            } else {
                // createOrder makes blocking calls, so it runs on a new thread instead of inside
                // this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        createOrder();
                    }
                }).start();
            }

        }
    };

    /**
     * 连接到DMM Play
     */
    private void connectDmmPay() {
        Log.d(TAG, "Creating IAB helper.");
        // The helper is created per activity and disposed in onDestroy; every later step goes
        // through it.
        mHelper = new IabHelper(this);
        mHelper.enableDebugLogging(true); // enable debug logging

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabHelper helper, Bundle extra, IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    inAppBillingError("Problem setting up in-app billing: " + result);
                    return;
                }
                if (helper == null) {
                    inAppBillingError("mHelper is null");
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The inventory result goes to mGotInventoryListener, which chooses between
                // settling an owned purchase and creating an order.
                helper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    private void launchDmmPurchaseFlow() {
        // Closes the order-creation dialog before the purchase screen opens.
        LoadingDialog.getInstance().dismiss();
        // orderNum is passed along with the purchase; verifyDmmPayResult later reads the
        // purchase's developer payload as the order number.
        mHelper.launchPurchaseFlow(this, mProductId, MAPI_IN_APP_BILLING_RC,
                mPurchaseFinishedListener, orderNum);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MAPI_IN_APP_BILLING_RC) {
            // After onDestroy the helper is gone and the result is dropped.
            if (mHelper == null) return;

            // On any non-OK result that carries data, the order identifiers are added to the
            // Intent under cancel_ keys before the helper reads it.
            if (resultCode != RESULT_OK && data != null) {
                data.putExtra("cancel_payWay", payWay);
                data.putExtra("cancel_cpOrderNum", mCpOrderId);
                data.putExtra("cancel_orderNum", orderNum);
                data.putExtra("cancel_productId", mProductId);
            }
            // Pass on the activity result to the helper for handling
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 校验支付结果
     *
     * @param purchase 支付结果
     */
    private void verifyDmmPayResult(final Purchase purchase) {
        LoadingDialog.getInstance().show(this, getString(R.string.bbg_tips_order_verify));
        HashMap<String, String> verifyParams = new HashMap<>();
        // The developer payload is used as the SDK order number, both in these params and as the
        // separate order argument of verifyPay.
        verifyParams.put("orderNum", purchase.getDeveloperPayload());
        verifyParams.put("payResult", purchase.getOriginalJson());
        verifyParams.put("payToken", purchase.getToken());
        verifyParams.put("signature", purchase.getSignature());
        verifyParams.put("channelOrderNum", purchase.getOrderId());
        //verify operate
        ApiClient.getInstance().verifyPay(this, purchase.getDeveloperPayload(), verifyParams,
                new VerifyPayCallback() {
                    @Override
                    public void VerifyPaySuccess(String returnOrderNum) {
                        // A success with a null order number is accepted only when PaymentStore
                        // already holds the payload's order.
                        if (returnOrderNum != null) {
                            startConsume(purchase);
                        } else {
                            if(PaymentStore.containsOrder(DmmPayActivity.this, purchase.getDeveloperPayload())) {
                                startConsume(purchase);
                            } else {
                                showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                                inAppBillingError("Error while consuming: returnOrderNum is null");
                            }
                        }
                    }

                    @Override
                    public void VerifyPayFail(int code, String msg) {
                        // A failed verification still consumes the purchase if PaymentStore
                        // records its order; otherwise an error is published and the purchase is
                        // left unconsumed.
                        if(PaymentStore.containsOrder(DmmPayActivity.this, purchase.getDeveloperPayload())) {
                            startConsume(purchase);
                        } else {
                            showToast(getString(R.string.bbg_tips_order_exception) + ":" + code);
                            inAppBillingError("Error verify:" + msg);
                        }
                    }
                });
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Logger.d("Purchase finished: " + result + ", purchase: " + purchase);

                    if (mHelper == null) {
                        inAppBillingError("mHelper is null");
                        return;
                    }

                    // Cancellation is checked before isFailure, so a user cancel publishes the
                    // cancel event instead of an error.
                    if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        payCancle();
                        return;
                    }
                    if (result.isFailure()) {
                        inAppBillingError("Error purchasing: " + result);
                        return;
                    }
                    if (result.isSuccess()) {
                        Logger.d("Purchase successful.");
                        // Only a purchase of the requested product is handled. needServerVerify
                        // starts as true and is not changed here, so the purchase goes through
                        // server verification before it is consumed.
                        if (purchase.getSku().equals(mProductId) && consumable == true) {
                            if (!needServerVerify) {
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            } else {
                                //verify receipt
                                verifyDmmPayResult(purchase);
                            }
                        }
                    } else {
                        inAppBillingError("Error purchasing: " + result);
                    }
                }
            };

    /**
     * 开启消耗
     *
     * @param purchase 支付结果
     */
    private void startConsume(Purchase purchase) {

        // Verification callbacks can arrive after onDestroy has cleared mHelper, so this check
        // stops a consume on a disposed helper.
        if (mHelper == null) {
            inAppBillingError("mHelper is null");
            return;
        }
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            // Only a successful consume counts as payment success; the Purchase becomes the data
            // of the success event.
            if (result.isSuccess()) {
                paySuccess(purchase);
            } else {
                showToast(getString(R.string.bbg_tips_order_exception) + ":" + result.getResponse());
                inAppBillingError("Error while consuming: " + result);
            }
            Logger.d("End consumption flow.");
        }
    };

    /**
     * Each failure helper dismisses the loading dialog, publishes event 9 with a ResultModel and
     * finishes. They differ only in status code: 50001 here, IABHELPER_UNKNOWN_ERROR in
     * inAppBillingError, and the caller's code in payError.
     */
    private void payParamError(String msg) {
        LoadingDialog.getInstance().dismiss();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(50001);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(9, resultModel);
        finish();
    }

    private void showToast(final String msg) {
        // Posts to the UI thread so that callers on any thread can show the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DmmPayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void inAppBillingError(String msg) {
        LoadingDialog.getInstance().dismiss();
        Logger.d("Dmm in app billing Error: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(IabHelper.IABHELPER_UNKNOWN_ERROR);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(9, resultModel);
        finish();
    }

    private void payError(int code, String msg) {
        LoadingDialog.getInstance().dismiss();
        Logger.d("app billing Error: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(9, resultModel);
        finish();
    }

    /**
     * A cancel publishes event 8 with no ResultModel attached.
     */
    private void payCancle() {
        LoadingDialog.getInstance().dismiss();
        Logger.d("app billing cancel");
        EventPublisher.instance().publish(8);
        finish();
    }

    /**
     * A success publishes event 7 carrying the consumed purchase.
     */
    private void paySuccess(Purchase purchase) {
        LoadingDialog.getInstance().dismiss();

        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("Dmm Pay success");
        resultModel.setData(purchase);

        EventPublisher.instance().publish(7, resultModel);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        // Setting the field to null after dispose is what the listeners' mHelper == null checks
        // rely on.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

}
