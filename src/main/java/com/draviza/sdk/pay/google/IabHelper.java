/*
 * Lifecycle: construct, call startSetup, and query, purchase or consume only after setup
 * succeeded; dispose when done. queryInventoryAsync and consumeAsync run their blocking service
 * calls on new threads. launchPurchaseFlow starts the store screen and waits for the host activity
 * to pass its result to handleActivityResult. mAsyncInProgress, guarded by the synchronized
 * flagStartAsync and flagEndAsync, allows one operation at a time. Each operation clears it when
 * it reports its result.
 */
package com.draviza.sdk.pay.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing client: binds the store's billing service, queries products and owned purchases,
 * starts the store's purchase screen and reads its result, and consumes purchases. Purchases are
 * verified by the SDK server, so no signature is checked here. One asynchronous operation runs at
 * a time; listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * 0 and 3 follow the store's response codes; the negative codes below are the helpers' own,
     * for failures they detect themselves.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Billing API version passed to every service call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    /**
     * Protected so the DMM subclass can read the context and the bound service.
     */
    protected Context mContext;
    protected IInAppBillingService mService;
    private final Intent mServiceIntent;
    /**
     * Posts async results to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    private boolean mDebugLog;
    private boolean mSetupDone;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync; mAsyncOperation names the running
     * operation for the busy exception's message.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    /**
     * Request code of the last purchase launch, which handleActivityResult compares to claim its
     * result.
     */
    private int mRequestCode;
    /**
     * Set only when the purchase screen is about to start, and cleared by dispose.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Setting the package makes the intent explicit, which bindService requires for services.
        this(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), ctx);
    }

    /**
     * For subclasses that bind a different billing service; the context must be non-null, because
     * setup binds through it.
     */
    protected IabHelper(Intent serviceIntent, Context ctx) {
        mContext = ctx;
        mServiceIntent = serviceIntent;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection object is kept so dispose can unbind with the same instance.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Runs on the main thread once binding completes, so the listener hears nothing
                // until the service connects.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // bindService returning false means nothing will connect, so the listener is answered at
        // once with code 3, and no connection is kept to unbind.
        if (!mContext.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            // Any non-OK answer becomes the result code, and setup stays not done.
            int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // The only place mSetupDone becomes true; every operation checks it first.
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    public void dispose() {
        // Unbinds only if a binding was made; a second dispose finds mServiceConn null and only
        // resets fields.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        // Afterwards every operation throws IllegalStateException from checkSetupDone until setup
        // succeeds again.
        mSetupDone = false;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Owned purchases and, when asked, the details of the owned and the given products.
     * Subscriptions are not sold here, so moreSubsSkus is not queried.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        // Makes blocking service calls on the calling thread; queryInventoryAsync is the variant
        // that moves them off the main thread.
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index, so entry i of each makes one
            // Purchase.
            for (int i = 0; i < purchases.size(); i++) {
                inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
            }
            if (querySkuDetails) {
                if (moreItemSkus != null) {
                    // skus is the list from the owned bundle, extended in place, so one details
                    // query covers the owned SKUs and the extra ones.
                    skus.addAll(moreItemSkus);
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                response = details.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inv.addSkuDetails(new SkuDetails(json));
                }
            }
            return inv;
        } catch (RemoteException e) {
            // Service and JSON failures become IabExceptions with the helper's negative codes, so
            // callers handle a single exception type.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Setup is checked before the flag is taken, so an early call throws without blocking
        // later operations.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // Owned purchases only; this variant fetches no SKU details.
                    inv = queryInventory(false, null, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Cleared on the worker before the listener is posted, so the listener may start
                // the next operation, such as consumeAsync, from its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the store's purchase screen for result; the result comes back through
     * handleActivityResult. The payload comes back in the purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        // The flag stays set until handleActivityResult sees this request code, or until one of
        // the failure paths below clears it.
        flagStartAsync("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is passed to the store as the purchase's developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The flag is released first, because the listener here is called synchronously on
                // the caller's thread, not posted.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so the result, which arrives later, can be matched
            // and delivered.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result goes to act's onActivityResult. The host activity must pass it on to
            // handleActivityResult, or the flag stays set and every later operation fails.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase: " + e), null);
        }
    }

    /**
     * Reads the purchase screen's result for the request code of launchPurchaseFlow; answers
     * whether it was that result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code is left to the host: false is returned and the flag is
        // untouched.
        if (requestCode != mRequestCode) {
            return false;
        }
        // Released before the result is examined, so every outcome below leaves the helper free.
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // Cancellation wins over any data the intent carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing RESPONSE_CODE extra is read as OK.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                // A non-zero store code is kept as the result code; otherwise -1008 is used.
                // RESULT_OK with response 7 gives 7, while a non-OK resultCode with response 0
                // gives -1008.
                result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_ERROR : response,
                        "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // If the purchase JSON fails to parse, the result is -1002 with no purchase.
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        // After dispose the listener is null, so the result is dropped, yet true is still
        // returned.
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // An empty token fails with -1007 without calling the service.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        // The service's response code becomes the result code, so any non-zero
                        // answer reaches the listener unchanged.
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
                                : "Error consuming sku ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + purchase);
                }
                flagEndAsync();
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener always gets the purchase it was called with, whatever the
                        // result.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private void checkSetupDone(String operation) {
        // Unchecked, so calling an operation before successful setup surfaces as an
        // IllegalStateException.
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * synchronized makes the check-and-set atomic, so two threads can't both start an operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Checked, unlike the setup error, so each async call site must handle a busy helper.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
