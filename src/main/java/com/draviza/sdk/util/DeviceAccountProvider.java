/*
 * Gives a per-install guest account, generated once and stored in private preferences, and the
 * type name of the active network, or NONE.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

public class DeviceAccountProvider {

    /**
     * The guest account of this install: made once, then kept.
     */
    public static synchronized String getAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("draviza_device", Context.MODE_PRIVATE);
        String account = prefs.getString("account", null);
        // synchronized stops two threads in one process from each generating a different account
        // on first use.
        if (account == null) {
            // A random UUID with its dashes removed, which leaves 32 hex characters.
            account = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("account", account).apply();
        }
        return account;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing service and no active network give NONE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "NONE" : info.getTypeName();
    }
}
