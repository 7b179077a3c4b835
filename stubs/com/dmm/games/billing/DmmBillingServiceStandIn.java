package com.dmm.games.billing;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingServiceStandIn;

/**
 * Stand-in for the DMM GAME PLAYER's billing service (the player is a host that can't be had
 * here): the store's stand-in, unpaid unless a test pays, that also hands over its games id.
 */
public class DmmBillingServiceStandIn extends InAppBillingServiceStandIn implements IDmmBillingService {
    private final String gamesId;

    public DmmBillingServiceStandIn(Context context, String gamesId) {
        super(context);
        this.gamesId = gamesId;
    }

    @Override
    public Bundle getExtraInfo(String packageName) {
        Bundle extras = new Bundle();
        extras.putString("DMM_GAMES_ID", gamesId);
        extras.putString("DMM_GAMES_ID_SIGNATURE", sign(gamesId));
        return extras;
    }
}
