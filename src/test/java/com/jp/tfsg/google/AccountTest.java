/*
 * Runs the SDK's account flows end to end under Robolectric: login, inheritance codes and
 * passwords, and binding status. Each test launches the game with Host.launch and drives calls
 * through JapanGameSDK, AccountManager or the SDK's screens. It then checks what the server
 * received in server.lastParams, what Unity was sent, and the toasts and log lines. waitUntil
 * polls for answers that arrive on other threads, and recorder turns every callback into a string
 * in one list so results can be compared in call order.
 */
package com.jp.tfsg.google;

import static com.jp.tfsg.google.Host.server;
import static com.jp.tfsg.google.Host.unitySaw;
import static com.jp.tfsg.google.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.dmm.games.billing.DmmBillingServiceStandIn;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkContext;
import com.draviza.sdk.api.AccountManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.callback.BindCallback;
import com.draviza.sdk.callback.BindStatusCallback;
import com.draviza.sdk.callback.GuestRecoverCallback;
import com.draviza.sdk.callback.InheritanceCallback;
import com.draviza.sdk.callback.InheritanceCodeCallback;
import com.draviza.sdk.callback.InheritanceRedeemCallback;
import com.draviza.sdk.callback.TwitterUnbindCallback;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.PaymentStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void japanLoginOfAStoredGuestPostsItsAccountAndSendsTheTokenToUnity() throws Exception {
        MainActivity game = Host.launch();
        AppsFlyerLib.getInstance().setDebugLog(true);
        MAPIUser user = Host.login(game);
        // The login request must carry the stored guest account, and Unity must get code 0 with
        // the user's token as msg.
        assertEquals(user.getAccount(), server.lastParams.get("users/login").get("account"));
        assertTrue(unitySaw("\"code\":0,\"msg\":\"" + user.getToken() + "\""));
        assertTrue(registrationTracked());

        // The log is cleared so the waits below can only match lines from the logins that follow.
        ShadowLog.clear();
        JapanGameSDK.JapanLogin();
        waitUntil(() -> unitySaw("JapanLogin"));
        // A second login, with a user now stored, sends that user's id as userUid.
        assertEquals(user.getId(), server.lastParams.get("users/login").get("userUid"));

        // Storing the same user under another account must make the next login log a line
        // containing 510102.
        user.setAccount("someone-else");
        PaymentStore.saveUser(game, user);
        JapanGameSDK.JapanLogin();
        waitUntil(() -> ShadowLog.getLogsForTag("Login---->").stream().anyMatch(l -> l.msg.contains("510102")));
    }

    @Test
    public void japanLoginGoesThroughTheDmmGamePlayer() throws Exception {
        MainActivity game = Host.launch();
        JapanGameSDK.JapanLogin();
        // With no billing service bound, login stops at the local message Billing service
        // unavailable.
        waitUntil(() -> ShadowLog.getLogsForTag("Login---->").stream().anyMatch(l -> l.msg.contains("Billing service unavailable")));

        // A service is provided for that bind action and package. The nanoTime suffix gives each
        // run a different id that starts with dmm-.
        Host.handBilling("com.dmm.games.billing.BIND", "com.dmm.games.player",
                new DmmBillingServiceStandIn(RuntimeEnvironment.getApplication(), "dmm-" + System.nanoTime()));
        AppsFlyerLib.getInstance().setDebugLog(true);
        JapanGameSDK.JapanLogin();
        // Waits for both the Unity success message and the registration log, since they arrive
        // separately.
        waitUntil(() -> unitySaw("JapanLogin\",\"code\":0") && registrationTracked());
        Map<String, String> sent = server.lastParams.get("users/login");
        assertTrue(sent.get("dmm_games_id").startsWith("dmm-"));
        assertTrue(!sent.get("dmm_games_id_signature").isEmpty());
        // After this login path, the stored user's openType is dmm.
        assertEquals("dmm", PaymentStore.loadUser(game).getOpenType());
    }

    @Test
    public void anInheritanceCodeIsCreatedCopiedAndResetOnItsScreen() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        JapanGameSDK.LeadBound();
        Host.<Activity>next().findViewById(R.id.btn_inheritances_release).performClick();
        Activity screen = Host.next();
        ((EditText) screen.findViewById(R.id.edit_password)).setText("abc");
        screen.findViewById(R.id.btn_inheritance_release_confirm).performClick();
        // abc is refused before any request is made, with the password error toast.
        assertEquals(game.getString(R.string.draviza_input_password_error), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edit_password)).setText("secret12");
        screen.findViewById(R.id.btn_inheritance_release_confirm).performClick();
        // The code view only appears once the server answers, so the test waits for it.
        waitUntil(() -> screen.findViewById(R.id.tx_release_inheritance_id) != null);
        String code = ((TextView) screen.findViewById(R.id.tx_release_inheritance_id)).getText().toString();
        // The screen shows a 12-character code and repeats the password that was entered.
        assertEquals(12, code.length());
        assertEquals("secret12", ((TextView) screen.findViewById(R.id.tx_release_password)).getText().toString());
        screen.findViewById(R.id.btn_inheritance_id_copy).performClick();
        // Copying puts exactly the shown code on the clipboard.
        assertEquals(code, ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        screen.findViewById(R.id.btn_inheritance_reset).performClick();
        // Back cancels the first reset; the second reset is then confirmed.
        screen.findViewById(R.id.btn_inheritance_reset_back).performClick();
        screen.findViewById(R.id.btn_inheritance_reset).performClick();
        screen.findViewById(R.id.btn_inheritance_reset_confirm).performClick();
        Host.idle();
    }

    @Test
    public void leadPasswordRedeemsAnAccountWithItsCodeAndPassword() throws Exception {
        MainActivity game = Host.launch();
        MAPIUser owner = Host.login(game);
        List<Object> answers = new ArrayList<>();
        AccountManager.getInstance().requestInheritanceCode(game, "secret12", (InheritanceCallback) recorder(answers));
        waitUntil(() -> answers.size() == 1);
        String code = (String) answers.get(0);
        // Clearing draviza_sdk removes the user and role that PaymentStore keeps there, so the
        // redeem starts with no stored user. commit makes this happen before the next step.
        game.getSharedPreferences("draviza_sdk", 0).edit().clear().commit();

        redeem(code, "wrong12");
        // A wrong password still reaches the server, and its refusal appears as a toast.
        waitUntil(() -> Host.toasted("wrong inheritance code or password"));
        // Removing the recorded request lets the assertNull below prove that the short code never
        // reached the server.
        server.lastParams.remove("users/inheritances/login");
        redeem("short", "secret12");
        // A five-character code is rejected locally with the password error toast.
        assertEquals(game.getString(R.string.draviza_input_password_error), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastParams.get("users/inheritances/login"));

        redeem(code, "secret12");
        waitUntil(() -> Host.toasted(game.getString(R.string.bbg_text_inheritance_success)));
        // Redeeming restores the owner's id, stored with openType guest.
        assertEquals(owner.getId(), PaymentStore.loadUser(game).getId());
        assertEquals("guest", PaymentStore.loadUser(game).getOpenType());
    }

    /**
     * Opens the password screen, fills in both fields and confirms; it doesn't wait for the
     * answer.
     */
    private static void redeem(String code, String password) throws Exception {
        JapanGameSDK.LeadPassword();
        Activity screen = Host.next();
        ((EditText) screen.findViewById(R.id.edit_inheritance_code)).setText(code);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        screen.findViewById(R.id.btn_inheritance_account_confirm).performClick();
    }

    @Test
    public void theInheritanceStatusAndBindingStatusComeFromTheServer() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        List<Object> events = new ArrayList<>();
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(new SDKEventReceiver() {
            // Records the string the SDK publishes for event 73.
            @Subscribe(event = 73)
            void onStatus(String code) {
                events.add(code);
            }
        });
        // Even with a null callback, the answer must reach the receiver, here as an empty string.
        DraviZaSdk.defaultSdk().obtainInheritanceStatus(game, null);
        Host.next();
        waitUntil(() -> events.size() == 1);
        assertEquals("", events.get(0));

        JapanGameSDK.LeadBound();
        Button bind = Host.<Activity>next().findViewById(R.id.btn_twitter_bind);
        // The bind button's label changes once the binding status arrives, so the test waits until
        // it reads bbg_text_twitter_bind.
        waitUntil(() -> bind.getText().toString().equals(game.getString(R.string.bbg_text_twitter_bind)));
    }

    @Test
    public void tokenCallsWithoutAStoredUserFailLocally() throws Exception {
        MainActivity game = Host.launch();
        List<Object> answers = new ArrayList<>();
        Object callback = recorder(answers);
        // With no stored user, every token call fails with 110112 and the account exception text.
        // The assert below needs no wait, so each failure is answered before its call returns.
        AccountManager.getInstance().requestInheritanceCode(game, "secret12", (InheritanceCallback) callback);
        AccountManager.getInstance().bindTwitter(game, "t", "s", (BindCallback) callback);
        AccountManager.getInstance().unbindTwitter(game, "t", "s", (TwitterUnbindCallback) callback);
        AccountManager.getInstance().queryBindStatus(game, (BindStatusCallback) callback);
        AccountManager.getInstance().fetchInheritanceCode(game, (InheritanceCodeCallback) callback);
        String failure = "110112 " + game.getString(R.string.bbg_tips_account_exception);
        assertEquals(List.of(failure, failure, failure, failure, failure), answers);
    }

    @Test
    public void aSuccessAnswerWithoutDataFailsEveryCallThatNeedsIt() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        // Port 0 lets the system choose a free port. Every path answers code 0 with no data.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "{\"code\":0,\"desc\":\"success\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        String base = "http://127.0.0.1:" + bare.getAddress().getPort() + "/";
        Resources resources = game.getResources();
        // SdkContext's static context is replaced through reflection by a wrapper whose Resources
        // return the local base URL for every string id, so any string the SDK reads through that
        // context is this URL.
        Field sdkContext = SdkContext.class.getDeclaredField("context");
        sdkContext.setAccessible(true);
        sdkContext.set(null, new ContextWrapper(game) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return base;
                    }
                };
            }
        });
        List<Object> answers = new ArrayList<>();
        Object callback = recorder(answers);
        AccountManager.getInstance().bindTwitter(game, "t", "s", (BindCallback) callback);
        AccountManager.getInstance().requestInheritanceCode(game, "secret12", (InheritanceCallback) callback);
        AccountManager.getInstance().registerByInheritanceCode(game, "secret12", "code", (InheritanceRedeemCallback) callback);
        AccountManager.getInstance().recoverGuestAccount(game, "t", "s", (GuestRecoverCallback) callback);
        AccountManager.getInstance().queryBindStatus(game, (BindStatusCallback) callback);
        AccountManager.getInstance().fetchInheritanceCode(game, (InheritanceCodeCallback) callback);
        // The test waits for six answers, one per call, before stopping the server.
        waitUntil(() -> answers.size() == 6);
        bare.stop(0);
        // Each call ends in onFailure with the server's code 0 and desc, recorded as the code
        // followed by the message.
        assertEquals(Collections.nCopies(6, "0 success"), answers);
    }

    /**
     * True once the tracking library's log shows that the registration-complete event was sent.
     */
    private static boolean registrationTracked() {
        return ShadowLog.getLogsForTag("AppsFlyer_4.8.13").stream()
                .anyMatch(l -> l.msg.endsWith("sendTrackingWithEvent: af_complete_registration"));
    }

    /** One callback for every AccountManager call: it records what it is answered. */
    static Object recorder(List<Object> answers) {
        // Implements every callback interface, so one object, cast to whichever interface each
        // call needs, adds its answers to one list in the order they arrive.
        class Recorder implements InheritanceCallback, InheritanceCodeCallback, BindCallback, TwitterUnbindCallback,
                BindStatusCallback, InheritanceRedeemCallback, GuestRecoverCallback {
            @Override
            public void onSuccess() {
                answers.add("ok");
            }

            @Override
            public void onSuccess(String code) {
                answers.add(code);
            }

            @Override
            public void onSuccess(int isBind, String screenName) {
                // Binding status is recorded as isBind and screenName joined by a space.
                answers.add(isBind + " " + screenName);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Failures are recorded as errorCode and errorMsg joined by a space, for example
                // 110112 followed by the message.
                answers.add(errorCode + " " + errorMsg);
            }
        }
        return new Recorder();
    }
}
