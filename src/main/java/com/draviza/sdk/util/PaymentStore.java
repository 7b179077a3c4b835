/*
 * Stores the signed-in user, the player's role and unfinished payment results as JSON strings in
 * two private preference files. User and role each sit under one fixed key in draviza_sdk.
 * draviza_payments holds one entry per order number, so its key set lists the pending orders. A
 * result stays there from addPaymentResult until removePaymentResult deletes its order number.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.pay.PaymentResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the logged-in user, the submitted role and the pending payment results (by order number)
 * in SharedPreferences, as JSON.
 */
public class PaymentStore {
    private static final String USER = "user";
    private static final String ROLE = "role";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("draviza_sdk", Context.MODE_PRIVATE);
    }

    private static SharedPreferences payments(Context context) {
        return context.getSharedPreferences("draviza_payments", Context.MODE_PRIVATE);
    }

    /**
     * Returns null both for a missing key and for text that won't parse, so callers treat a
     * corrupt entry the same as an absent one.
     */
    private static JSONObject read(SharedPreferences prefs, String key) {
        try {
            String json = prefs.getString(key, null);
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void write(SharedPreferences prefs, String key, JSONObject json) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        prefs.edit().putString(key, json.toString()).apply();
    }

    public static void saveUser(Context context, MAPIUser user) {
        try {
            write(prefs(context), USER, new JSONObject().put("id", user.getId()).put("account", user.getAccount())
                    .put("token", user.getToken()).put("openType", user.getOpenType()).put("isCreate", user.getIsCreate()));
        } catch (JSONException e) {
            // JSONObject.put only fails on a value or key JSON can't hold, such as a null key or a
            // non-finite number. The error is rethrown unchecked so callers don't have to handle
            // it.
            throw new IllegalArgumentException(e);
        }
    }

    public static MAPIUser loadUser(Context context) {
        JSONObject json = read(prefs(context), USER);
        if (json == null) {
            return null;
        }
        MAPIUser user = new MAPIUser();
        // The null fallbacks keep absent fields null rather than empty, and isCreate falls back to
        // 0.
        user.setId(json.optString("id", null));
        user.setAccount(json.optString("account", null));
        user.setToken(json.optString("token", null));
        user.setOpenType(json.optString("openType", null));
        user.setIsCreate(json.optInt("isCreate"));
        return user;
    }

    public static void saveRoleInfo(Context context, RoleInfo role) {
        try {
            write(prefs(context), ROLE, new JSONObject().put("roleId", role.getRoleId()).put("roleName", role.getRoleName())
                    .put("zoneId", role.getZoneId()).put("zoneName", role.getZoneName()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static RoleInfo getRoleInfo(Context context) {
        JSONObject json = read(prefs(context), ROLE);
        // Unlike loadUser, absent role fields come back as empty strings, not null.
        return json == null ? null : new RoleInfo(json.optString("roleId"), json.optString("roleName"),
                json.optString("zoneId"), json.optString("zoneName"));
    }

    public static void addPaymentResult(Context context, PaymentResult result) {
        try {
            // Entries are keyed by order number, so saving a result for the same order again
            // replaces the earlier one instead of adding a second.
            write(payments(context), result.getOrderNum(), new JSONObject().put("orderNum", result.getOrderNum())
                    .put("payResult", result.getPayResult()).put("payToken", result.getPayToken())
                    .put("signature", result.getSignature()).put("channelOrderNum", result.getChannelOrderNum())
                    .put("purchaseDate", result.getPurchaseDate()).put("protocolVersion", result.getProtocolVersion()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static ArrayList<PaymentResult> getPendingPaymentResults(Context context) {
        ArrayList<PaymentResult> results = new ArrayList<>();
        SharedPreferences prefs = payments(context);
        // Every key in this file is an order number written by addPaymentResult. The list follows
        // the map's iteration order, not the order the entries were added.
        for (String orderNum : prefs.getAll().keySet()) {
            JSONObject json = read(prefs, orderNum);
            PaymentResult result = new PaymentResult();
            result.setOrderNum(json.optString("orderNum", null));
            result.setPayResult(json.optString("payResult", null));
            result.setPayToken(json.optString("payToken", null));
            result.setSignature(json.optString("signature", null));
            result.setChannelOrderNum(json.optString("channelOrderNum", null));
            result.setPurchaseDate(json.optString("purchaseDate", null));
            result.setProtocolVersion(json.optString("protocolVersion", null));
            results.add(result);
        }
        return results;
    }

    public static void removePaymentResult(Context context, PaymentResult result) {
        // Only the order number is used to find the entry; the other fields of result are ignored.
        payments(context).edit().remove(result.getOrderNum()).apply();
    }

    /**
     * Whether the order's purchase is kept as a pending payment result.
     */
    public static boolean containsOrder(Context context, String orderNum) {
        return payments(context).contains(orderNum);
    }

    public static String getDefaultWebUrl(Context context) {
        return context.getString(R.string.draviza_default_web_url);
    }
}
