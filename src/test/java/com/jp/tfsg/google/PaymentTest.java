/*
 * Robolectric tests for in-app payment through JapanGameSDK.JapanChongZhi and DraviZaSdk.pay, both
 * for the Google store and for the DMM player. Each test hands the billing binder over through
 * Host before paying and builds the purchase screen from its intent. buy then waits until that
 * screen has asked to launch the store's intent sender, by which time the order exists on the
 * server. The store's answer is fed back through onActivityResult, and the tests check the
 * JapanCongzi callback in Unity's log, the order's paid flag, and what is left in PaymentStore and
 * in the store's purchase list.
 */
package com.jp.tfsg.google;

import static com.jp.tfsg.google.Host.server;
import static com.jp.tfsg.google.Host.unitySaw;
import static com.jp.tfsg.google.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.dmm.games.billing.DmmBillingServiceStandIn;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.PaymentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** Starts the purchase and answers the order that it created, once the store's screen is up. */
    private static Map<String, String> buy(Activity[] pay, String cpOrderId, Runnable call) throws Exception {
        // pay is a one-element array so that the caller can get the built screen back. The order
        // is looked up by cpOrderNum among all server orders, and get throws
        // NoSuchElementException if none carries it.
        call.run();
        pay[0] = Host.next();
        // The intent-sender request shows that the screen has reached the store's purchase step.
        waitUntil(() -> shadowOf(pay[0]).getLastIntentSenderRequest() != null);
        return server.orders.values().stream().filter(o -> cpOrderId.equals(o.get("cpOrderNum"))).findFirst().get();
    }

    private static Map<String, String> buyGoogle(Activity[] pay, String cpOrderId, String roleId) throws Exception {
        // An empty roleId also sends an empty server id, which lets
        // aPaymentWithoutRoleCarriesTheSubmittedRole check that the submitted role fills both in.
        return buy(pay, cpOrderId, () -> JapanGameSDK.JapanChongZhi(roleId, "Role", "10", roleId.isEmpty() ? "" : "z1",
                "Zone", "gem_100", cpOrderId));
    }

    @Test
    public void japanChongZhiPaysThroughTheStoreAndUnityGetsTheResult() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        InAppBillingServiceStandIn store = Host.store();
        Activity[] pay = new Activity[1];
        // nanoTime keeps the cp order id unique, because buy searches every order the server
        // holds.
        String cpOrderId = "cp-" + System.nanoTime();
        Map<String, String> order = buyGoogle(pay, cpOrderId, "r1");
        // The purchase screen's sdk_params extra is expected to carry pay_way google,
        // callback_info callback, and the level 10 passed to JapanChongZhi.
        SDKParams params = (SDKParams) pay[0].getIntent().getSerializableExtra("sdk_params");
        assertEquals("google callback 10", params.get("pay_way", "") + " " + params.get("callback_info", "") + " "
                + params.get("role_level", ""));
        // The order is expected to carry the role and server passed in, plus the currency and
        // price from Host.store: 120000000 divided by one million gives 120.0.
        assertEquals("r1 Role z1 Zone JPY 120.0", order.get("roleId") + " " + order.get("roleName") + " "
                + order.get("serverId") + " " + order.get("serverName") + " " + order.get("payCurrency") + " " + order.get("payMoney"));

        // 10001 is the request code the purchase screen is expected to match, and the data is the
        // purchase the store records for gem_100 against this order number.
        shadowOf(pay[0]).callOnActivityResult(10001, Activity.RESULT_OK, store.pay("gem_100", order.get("orderNum")));
        // A success is expected to report code 0, with msg beginning with the ResultModel text for
        // statusCode=0.
        waitUntil(() -> unitySaw("\"callbackType\":\"JapanCongzi\",\"code\":0,\"msg\":\"oninit success_ResultModel{statusCode=0"));
        assertEquals("1", order.get("paid"));
        // Once verified, the purchase is expected to be consumed, so the in-app list for API
        // version 3 comes back empty.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

        buyGoogle(pay, cpOrderId + "-2", "r1");
        // A cancel with null data is expected to reach Unity as code 1 with the paycancle message.
        shadowOf(pay[0]).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        waitUntil(() -> unitySaw("{\"callbackType\":\"JapanCongzi\",\"code\":1,\"msg\":\"oninit paycancle\"}"));
    }

    @Test
    public void aPaymentWithoutRoleCarriesTheSubmittedRole() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        Host.store();
        // The submitted role has a different id and server from anything the payment call passes.
        JapanGameSDK.submitRoleData("r9", "Nine", "3", "z9", "Zone 9");
        Map<String, String> order = buyGoogle(new Activity[1], "cp-" + System.nanoTime(), "");
        assertEquals("r9 Nine z9 Zone 9", order.get("roleId") + " " + order.get("roleName") + " " + order.get("serverId")
                + " " + order.get("serverName"));
    }

    @Test
    public void paymentsThatCantStartEndWithAnErrorEvent() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        // No billing binder has been handed over yet, so this payment is expected to log
        // statusCode=10001 under Chongzi---->.
        JapanGameSDK.JapanChongZhi("r1", "Role", "10", "z1", "Zone", "gem_100", "cp-none");
        Host.next();
        waitUntil(() -> chongziLog("statusCode=10001"));

        Host.store();
        // The store is now bound, but it has no unknown_sku, so the sku lookup is expected to
        // fail.
        JapanGameSDK.JapanChongZhi("r1", "Role", "10", "z1", "Zone", "unknown_sku", "cp-unknown");
        Host.next();
        waitUntil(() -> chongziLog("query skuDetails error"));
        // The log was not cleared, so this check covers both earlier failures: neither may reach
        // Unity as JapanCongzi.
        assertFalse(unitySaw("JapanCongzi"));

        // Counting the bound connections first lets the test show that an empty product id ends as
        // a cancel without binding again.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        JapanGameSDK.JapanChongZhi("r1", "Role", "10", "z1", "Zone", "", "cp-empty");
        Host.next();
        waitUntil(() -> unitySaw("oninit paycancle"));
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void anOwnedPurchaseIsVerifiedAndConsumedWithoutANewOrder() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        InAppBillingServiceStandIn store = Host.store();
        Map<String, String> order = buyGoogle(new Activity[1], "cp-" + System.nanoTime(), "r1");
        // Pays through the store without passing the result to any screen, which leaves an owned,
        // unconsumed gem_100 purchase.
        store.pay("gem_100", order.get("orderNum"));
        // Counted here so the end of the test can show that neither of the next two payments
        // created an order.
        int orders = server.orders.size();
        // A new payment for the same product is expected to find the owned purchase, verify it
        // against its first order, mark that order paid and drop it from PaymentStore.
        JapanGameSDK.JapanChongZhi("r1", "Role", "10", "z1", "Zone", "gem_100", "cp-owned");
        Host.next();
        waitUntil(() -> unitySaw("JapanCongzi\",\"code\":0"));
        assertEquals("1", order.get("paid"));
        assertFalse(PaymentStore.containsOrder(game, order.get("orderNum")));

        // Cleared so that the first success line can't satisfy the next wait.
        ShadowLog.clear();
        // D-unknown is not an order the server created. Its purchase is still expected to report
        // code 0 to Unity, but to stay in PaymentStore.
        store.pay("gem_100", "D-unknown");
        JapanGameSDK.JapanChongZhi("r1", "Role", "10", "z1", "Zone", "gem_100", "cp-refused");
        Host.next();
        waitUntil(() -> unitySaw("JapanCongzi\",\"code\":0"));
        assertTrue(PaymentStore.containsOrder(game, "D-unknown"));
        assertEquals(orders, server.orders.size());
        // Both owned purchases are expected to be consumed, whether the server took them or not.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void dmmPaymentGoesThroughTheGamePlayer() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        // The DMM player's binder answers com.dmm.games.billing.BIND for package
        // com.dmm.games.player, and its price of 100000000 is expected to arrive as 100.0.
        DmmBillingServiceStandIn player = Host.handBilling("com.dmm.games.billing.BIND", "com.dmm.games.player",
                new DmmBillingServiceStandIn(RuntimeEnvironment.getApplication(), "dmm-pay"));
        player.addProduct("gem_100", "JPY", 100000000L);
        Activity[] pay = new Activity[1];
        String cpOrderId = "cp-" + System.nanoTime();
        Map<String, String> order = buy(pay, cpOrderId, () -> payDmm(game, cpOrderId));
        assertEquals("JPY 100.0", order.get("payCurrency") + " " + order.get("payMoney"));
        shadowOf(pay[0]).callOnActivityResult(10001, Activity.RESULT_OK, player.pay("gem_100", order.get("orderNum")));
        waitUntil(() -> unitySaw("JapanCongzi\",\"code\":0"));
        assertEquals("1", order.get("paid"));

        buy(pay, cpOrderId + "-2", () -> payDmm(game, cpOrderId + "-2"));
        // Cancels with an empty Intent rather than null, as the DMM path is expected to receive.
        shadowOf(pay[0]).callOnActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
        waitUntil(() -> unitySaw("oninit paycancle"));

        // An empty cp_order_id is expected to log statusCode=50001 once its screen is built.
        payDmm(game, "");
        Host.next();
        waitUntil(() -> chongziLog("statusCode=50001"));
    }

    private static void payDmm(Activity game, String cpOrderId) {
        SDKParams params = new SDKParams();
        params.put("pay_way", "dmm");
        params.put("product_id", "gem_100");
        params.put("cp_order_id", cpOrderId);
        // Any exception from pay is rethrown as AssertionError, so it can escape the Runnable that
        // buy runs and fail the test.
        try {
            DraviZaSdk.defaultSdk().pay(game, params);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean chongziLog(String text) {
        // Matches a substring of any entry under the Chongzi----> tag, including entries left from
        // earlier steps.
        return ShadowLog.getLogsForTag("Chongzi---->").stream().anyMatch(l -> l.msg.contains(text));
    }
}
