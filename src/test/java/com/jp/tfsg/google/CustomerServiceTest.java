/*
 * Robolectric tests for the customer-service web page that JapanGameSDK.custComplaint and
 * DraviZaSdk.openCustomserService open. Each test launches the game through Host and builds the
 * screen that was started. It then finds that screen's WebView and drives it through the toolbar
 * buttons, through the JavaScript object registered as "androidJs", and through the DraviZaService
 * intents the page starts. Payment results saved in PaymentStore before the page opens are
 * expected to reach SdkServerStandIn during those service runs, and to stay stored when the server
 * does not take them.
 */
package com.jp.tfsg.google;

import static com.jp.tfsg.google.Host.server;
import static com.jp.tfsg.google.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.ApiClient;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.PaymentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    /**
     * Passes fixed role data (r1, Hero, 12, Zone 1) to custComplaint, then builds the screen it
     * started. thePageMailsSupportWithTheRole looks for these same four values in the mail text.
     */
    private static Activity custComplaint() throws Exception {
        JapanGameSDK.custComplaint("r1", "Hero", "12", "Zone 1");
        return Host.next();
    }

    private static WebView page(Activity screen) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // Depends on the layout: the decor view's last child must be a LinearLayout whose first
        // child is the WebView. The first test also reads the toolbar as that LinearLayout's
        // second child, so a ClassCastException here means the layout changed.
        return (WebView) ((LinearLayout) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void custComplaintOpensThePageWithItsToolbar() throws Exception {
        MainActivity game = Host.launch();
        Activity screen = custComplaint();
        WebView page = page(screen);
        ShadowWebView web = shadowOf(page);
        // Opened without a URL, the page is expected to load the /support address; the
        // openCustomserService case at the end loads whatever web_url says instead.
        assertEquals("http://127.0.0.1:18765/support", web.getLastLoadedUrl());
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) page.getParent()).getChildAt(1);
        // Two history entries give the page one step back and a current entry before any toolbar
        // button is clicked.
        web.pushEntryToHistory("http://127.0.0.1:18765/support");
        web.pushEntryToHistory("http://127.0.0.1:18765/support?page=2");
        // Judging by the counters asserted next, child 0 is back, child 2 is forward and child 1
        // is reload, and each must fire exactly once.
        toolbar.getChildAt(0).performClick();
        toolbar.getChildAt(2).performClick();
        toolbar.getChildAt(1).performClick();
        assertEquals("1 1 1", web.getGoBackInvocations() + " " + web.getGoForwardInvocations() + " " + web.getReloadInvocations());
        // Child 4 is expected to close the screen, not just the page.
        toolbar.getChildAt(4).performClick();
        assertTrue(screen.isFinishing());

        SDKParams params = new SDKParams();
        params.put("web_url", "http://127.0.0.1:18765/faq");
        // A web_url param on the SDK call is expected to replace the default address.
        DraviZaSdk.defaultSdk().openCustomserService(game, params);
        assertEquals("http://127.0.0.1:18765/faq", shadowOf(page(Host.next())).getLastLoadedUrl());
    }

    @Test
    public void thePageMailsSupportWithTheRole() throws Exception {
        Host.launch();
        Activity screen = custComplaint();
        // getJavascriptInterface returns the object the page script reaches as androidJs, so its
        // methods are called here by reflection, the way JavaScript would call them.
        Object androidJs = shadowOf(page(screen)).getJavascriptInterface("androidJs");
        Method getEmailText = androidJs.getClass().getMethod("getEmailText");
        // setAccessible lets the reflective call through even when the interface's class isn't
        // public.
        getEmailText.setAccessible(true);
        // The text comes back URL-encoded, so it is decoded as UTF-8 before searching for the role
        // block, in which every line ends with a newline.
        String text = URLDecoder.decode((String) getEmailText.invoke(androidJs), "UTF-8");
        assertTrue(text, text.contains("Role ID: r1\nRole name: Hero\nRole level: 12\nServer: Zone 1\n"));

        Method send = androidJs.getClass().getMethod("androidSendEmail", String.class, String.class);
        send.setAccessible(true);
        // With no app registered for mailto, the send is expected to show this toast instead of
        // starting an activity.
        send.invoke(androidJs, "help@127.0.0.1", "Help");
        assertEquals("Can not find Email Client App", ShadowToast.getTextOfLatestToast());

        // Registers a mail app with an ACTION_SENDTO filter in the default category and the mailto
        // scheme, so that the same send call now resolves to an activity.
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
        send.invoke(androidJs, "help@127.0.0.1", "Help");
        Intent mailIntent = shadowOf(screen).getNextStartedActivity();
        // The first argument becomes the mailto address and the second the subject; the body is
        // expected to carry the role text.
        assertEquals("mailto:help@127.0.0.1 Help", mailIntent.getDataString() + " " + mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mailIntent.getStringExtra(Intent.EXTRA_TEXT).contains("Role name: Hero"));
    }

    @Test
    public void pendingPaymentResultsAreReportedWhenThePageOpens() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        String[] orderNum = new String[1];
        // Creates a real order on the server so that one pending result matches a known order. The
        // array holds the number that the callback delivers, and waitUntil idles the main looper
        // until it arrives.
        ApiClient.getInstance().createOrder(game, new HashMap<>(), new CreateOrderCallback() {
            @Override
            public void CreateOrderSuccess(String result) {
                orderNum[0] = result;
            }

            @Override
            public void CreateOrderFail(int errCode, String errMessage) {
            }
        });
        waitUntil(() -> orderNum[0] != null);
        pending(game, orderNum[0]);
        // D-refused is not an order the server created, so its report is expected not to be taken.
        pending(game, "D-refused");
        reportPending();
        // The known order is expected to leave PaymentStore once reported. D-refused is still
        // posted to orders/D-refused/payments, and the extra idle lets the handling of that answer
        // finish before the check shows it still stored.
        waitUntil(() -> !PaymentStore.containsOrder(game, orderNum[0]));
        waitUntil(() -> server.lastParams.containsKey("orders/D-refused/payments"));
        Host.idle();
        assertTrue(PaymentStore.containsOrder(game, "D-refused"));
        // The server marks the matched order paid as "1".
        assertEquals("1", server.orders.get(orderNum[0]).get("paid"));

        // Clearing draviza_sdk removes the saved user, and without a user the pending result is
        // expected never to be posted.
        game.getSharedPreferences("draviza_sdk", 0).edit().clear().commit();
        pending(game, "D-no-user");
        reportPending();
        // waitUntil can only wait for something to happen, so a fixed sleep gives a wrong post
        // time to show up before the check.
        Thread.sleep(300);
        assertNull(server.lastParams.get("orders/D-no-user/payments"));
    }

    /**
     * Builds a minimal pending result: only the order number and a pay token of the form
     * token-<order>.
     */
    private static void pending(Activity game, String orderNum) {
        PaymentResult result = new PaymentResult();
        result.setOrderNum(orderNum);
        result.setPayToken("token-" + orderNum);
        PaymentStore.addPaymentResult(game, result);
    }

    /** Opens the page, then runs each DraviZaService intent that it started, as Android would. */
    private static void reportPending() throws Exception {
        custComplaint();
        // Robolectric records started services but does not run them, so every recorded intent is
        // drained here. Each must target DraviZaService, and startCommand with start id 1 runs its
        // onStartCommand on the test thread.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertEquals(DraviZaService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(DraviZaService.class, intent).create().startCommand(0, 1);
        }
    }
}
