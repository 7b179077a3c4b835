/*
 * Singleton facade whose calls take one of three paths. initSdk and the receiver methods set up
 * shared state. login and submitRoleData hand data to AccountManager or PaymentStore. The rest
 * pick a screen and, where needed, an action key before start launches it. A null SDKParams is
 * turned into an empty one before any value is read, so no lookup runs on null params. initSdk has
 * to come first, because the server URLs are built from the context it stores in SdkContext.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.api.AccountManager;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.CustomerServiceActivity;
import com.draviza.sdk.common.InheriAndBindActivity;
import com.draviza.sdk.common.InheritancesActivity;
import com.draviza.sdk.common.MAPITwitterActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.dmm.DmmPayActivity;
import com.draviza.sdk.pay.google.GooglePayActivity;
import com.draviza.sdk.util.PaymentStore;

/**
 * The SDK's entry point: each call opens the screen that does the work, with the call's params as
 * the "sdk_params" extra. Results come back as events to the registered receivers.
 */
public class DraviZaSdk {
    private static final DraviZaSdk INSTANCE = new DraviZaSdk();

    public static DraviZaSdk defaultSdk() {
        return INSTANCE;
    }

    public void initSdk(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);
        // Keeps the application context rather than the activity, so what SdkContext holds is not
        // tied to this screen's lifetime.
        SdkContext.context = activity.getApplicationContext();
        // Event 1 is only posted to the main thread here, and the receiver list is read when the
        // post runs. So a receiver registered right after initSdk, on the main thread, still gets
        // it.
        EventPublisher.instance().publish(1);
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        EventPublisher.instance().register(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        EventPublisher.instance().unregister(receiver);
    }

    public void login(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);
        // The params argument is not used; only the activity reaches AccountManager.
        AccountManager.getInstance().loginDmm(activity);
    }

    public void pay(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);
        params = orEmpty(params);
        // Exact, case-sensitive match: pay_way "dmm" opens DmmPayActivity, while "DMM", any other
        // value or a missing key opens GooglePayActivity.
        boolean dmm = "dmm".equals(params.get("pay_way", ""));
        start(activity, dmm ? DmmPayActivity.class : GooglePayActivity.class, params);
    }

    public void submitRoleData(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);
        params = orEmpty(params);
        // Keys absent from params are stored as empty strings, never null.
        PaymentStore.saveRoleInfo(activity, new RoleInfo(params.get("role_id", ""), params.get("role_name", ""),
                params.get("zone_id", ""), params.get("zone_name", "")));
    }

    public void openCustomserService(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);
        start(activity, CustomerServiceActivity.class, orEmpty(params));
    }

    public void obtainTwitterBindingStatus(Activity activity, SDKParams params) {
        start(activity, InheriAndBindActivity.class, orEmpty(params));
    }

    public void obtainInheritanceStatus(Activity activity, SDKParams params) {
        // All three inheritance calls open the same screen and differ only in the
        // inheritance_action value it receives.
        startWith(activity, InheritancesActivity.class, params, "inheritance_action", "action_obtain_inheritance_status");
    }

    public void createInheritances(Activity activity, SDKParams params) {
        startWith(activity, InheritancesActivity.class, params, "inheritance_action", "action_create_inheritance_code");
    }

    public void inheritancesAccount(Activity activity, SDKParams params) {
        startWith(activity, InheritancesActivity.class, params, "inheritance_action", "action_inheritance_create");
    }

    public void inheritancesTwitter(Activity activity, SDKParams params) {
        startWith(activity, MAPITwitterActivity.class, params, "twitter_action", "action_twitter_inheritance");
    }

    public void bindTwitter(Activity activity, SDKParams params) {
        startWith(activity, MAPITwitterActivity.class, params, "twitter_action", "action_twitter_bind");
    }

    public void unbindTwitter(Activity activity, SDKParams params) {
        startWith(activity, MAPITwitterActivity.class, params, "twitter_action", "action_twitter_unbind");
    }

    public void share(Activity activity, SDKParams params) throws ActivityNullPointerException {
        checkActivity(activity);
        params = orEmpty(params);
        // The action comes from the caller's social_action value; when that is missing, the screen
        // gets an empty twitter_action.
        startWith(activity, MAPITwitterActivity.class, params, "twitter_action", params.get("social_action", ""));
    }

    /**
     * orEmpty returns the caller's object when it is not null, so put writes the action key into
     * that same SDKParams, and the caller sees the key afterwards.
     */
    private void startWith(Activity activity, Class<?> screen, SDKParams params, String key, String action) {
        params = orEmpty(params);
        params.put(key, action);
        start(activity, screen, params);
    }

    private void start(Activity activity, Class<?> screen, SDKParams params) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("sdk_params", params);
        activity.startActivity(intent);
    }

    private static SDKParams orEmpty(SDKParams params) {
        return params == null ? new SDKParams() : params;
    }

    private static void checkActivity(Activity activity) throws ActivityNullPointerException {
        if (activity == null) {
            throw new ActivityNullPointerException("activity can't be null");
        }
    }
}
