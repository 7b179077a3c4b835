/*
 * Shared helpers that run the game under Robolectric and wait on it. launch must come first in
 * every test: it sets the static server the tests assert against, and it waits for JapanInit so
 * that later SDK calls find an initialised SDK. Unity's side is seen only through ShadowLog
 * entries tagged "Unity". Every wait goes through waitUntil, which advances the main looper in 10
 * ms steps between real sleeps so that both posted main-thread work and background threads make
 * progress.
 */
package com.jp.tfsg.google;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.util.PaymentStore;
import com.draviza.server.SdkServerStandIn;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Does Unity's part under Robolectric: starts the server stand-in, hands the billing stand-ins to
 * the bind calls, launches the game and each screen that the code starts, and reads what reaches
 * Unity.
 */
public class Host {
    /**
     * Replaced by each launch and read by the tests through a static import; it stays null until
     * the first launch.
     */
    static SdkServerStandIn server;

    static MainActivity launch() throws Exception {
        server = SdkServerStandIn.start();
        // setup carries the activity through create, start and resume; the wait then covers the
        // init callback that arrives afterwards.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> unitySaw("JapanInit"));
        return game;
    }

    /** Logs in through JapanLogin as a guest that the server doesn't know yet. */
    static MAPIUser login(Activity game) throws Exception {
        MAPIUser guest = new MAPIUser();
        // A random account keeps every run's guest unknown to the server.
        guest.setAccount(UUID.randomUUID().toString());
        guest.setOpenType(OpenType.GUEST);
        PaymentStore.saveUser(game, guest);
        // Clearing the log first stops an earlier JapanLogin line from satisfying the wait.
        ShadowLog.clear();
        JapanGameSDK.JapanLogin();
        waitUntil(() -> unitySaw("JapanLogin"));
        // Reloads the user after the login, so the caller gets whatever was saved last, not the
        // object built above.
        return PaymentStore.loadUser(game);
    }

    /** Hands the service's binder to the bind call for that action and package. */
    static <T extends InAppBillingServiceStandIn> T handBilling(String action, String pkg, T service) {
        // When bindService is called with an intent equal to this action plus package, Robolectric
        // answers with this binder under a component named Billing in that package.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(pkg), new ComponentName(pkg, "Billing"), service);
        return service;
    }

    static InAppBillingServiceStandIn store() {
        InAppBillingServiceStandIn store = handBilling("com.android.vending.billing.InAppBillingService.BIND",
                "com.android.vending", new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()));
        // The price 120000000 in JPY is expected to reach the server as payMoney 120.0, that is
        // divided by one million.
        store.addProduct("gem_100", "JPY", 120000000L);
        return store;
    }

    /** Creates the app's screen that the code started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() throws Exception {
        Intent intent = null;
        // Keeps the last started intent that has an explicit component, skipping implicit ones
        // such as the mailto intent. If none has one, intent stays null and the next line throws
        // NullPointerException.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = started.getComponent() == null ? intent : started;
        }
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The screen is built with the intent that started it, so its extras reach it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Answers the Twitter sign-in that the screen started: as the user, or cancelled for null. */
    static void signIn(Activity screen, String screenName) {
        // RESULT_OK carries the sign-in data that TwitterAuthClient.signInResult builds for that
        // name; a cancel carries no data.
        shadowOf(screen).receiveResult(new Intent(TwitterAuthClient.ACTION_SIGN_IN),
                screenName == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                screenName == null ? null : TwitterAuthClient.signInResult(screenName));
    }

    static boolean unitySaw(String text) {
        // Matches on a substring anywhere in the log, so tests clear ShadowLog whenever a second
        // occurrence must be told apart from the first.
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Whether a toast showed the text, plain or in the SDK's toast layout. */
    static boolean toasted(String text) {
        // The second check covers toasts with a custom view by reading tx_inheritance_toast; a
        // custom view without that id throws NullPointerException here.
        return ShadowToast.showedToast(text) || shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(toast -> toast.getView() != null
                        && text.equals(((TextView) toast.getView().findViewById(R.id.tx_inheritance_toast)).getText().toString()));
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within the next 10 ms of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep each, so roughly five seconds of real time before
        // giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checks one last time so that a timeout fails with an AssertionError instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }
}
