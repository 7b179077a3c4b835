/*
 * Reuses the base helper's binding, setup and async bookkeeping, and changes only the service it
 * binds and what setup reports. Its setup listener receives the helper itself and the Bundle from
 * getExtraInfo. That Bundle is read once, right after the base setup answers.
 */
package com.draviza.sdk.pay.dmm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.dmm.games.billing.IDmmBillingService;
import com.draviza.sdk.pay.google.IabResult;
import com.draviza.sdk.pay.google.Purchase;

/**
 * Billing client of the DMM GAME PLAYER: the Google Play helper bound to the player's billing
 * service, whose setup also hands over the DMM games id and its signature. Its calls don't throw
 * the async-in-progress exception: a second operation under way is an IllegalStateException.
 */
public class IabHelper extends com.draviza.sdk.pay.google.IabHelper {

    public IabHelper(Context ctx) {
        // Explicit package target, as bindService needs, pointing at the player's billing service
        // rather than the store's.
        super(new Intent("com.dmm.games.billing.BIND").setPackage("com.dmm.games.player"), ctx);
    }

    /**
     * Takes a different listener type, so it overloads the base startSetup rather than overriding
     * it; the base version stays callable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        super.startSetup(new com.draviza.sdk.pay.google.IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Bundle extraInfo = null;
                // Extra info is read only when setup succeeded and the bound service implements
                // IDmmBillingService; otherwise extraInfo stays null.
                if (result.isSuccess() && mService instanceof IDmmBillingService) {
                    try {
                        extraInfo = ((IDmmBillingService) mService).getExtraInfo(mContext.getPackageName());
                    } catch (RemoteException e) {
                        // The listener then gets this failure with a null extraInfo. The base
                        // helper's setup flag was already set when setup succeeded.
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while reading the DMM games id.");
                    }
                }
                listener.onIabSetupFinished(IabHelper.this, extraInfo, result);
            }
        });
    }

    @Override
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        try {
            super.queryInventoryAsync(listener);
        } catch (IabAsyncInProgressException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        try {
            super.launchPurchaseFlow(act, sku, requestCode, listener, extraData);
        } catch (IabAsyncInProgressException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        try {
            super.consumeAsync(purchase, listener);
        } catch (IabAsyncInProgressException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabHelper helper, Bundle extraInfo, IabResult result);
    }
}
