package com.dmm.games.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Stand-in for the DMM GAME PLAYER's billing interface, which can't be had here: the store's
 * billing calls plus the one that hands the DMM games id (DMM_GAMES_ID) and its signature
 * (DMM_GAMES_ID_SIGNATURE) at setup.
 */
public interface IDmmBillingService extends IInAppBillingService {
    Bundle getExtraInfo(String packageName) throws RemoteException;
}
