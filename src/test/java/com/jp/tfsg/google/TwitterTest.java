/*
 * Robolectric tests for linking Twitter, taking over an account and sharing. Screens are opened
 * through JapanGameSDK or DraviZaSdk, built with Host.next, and answered with Host.signIn, which
 * plays back the Twitter sign-in result. Outcomes are read from toasts, from SDK events subscribed
 * by number, and from Unity's log. leadBound walks from the LeadBound screen to the Twitter
 * screen. It first waits for the bind button's text, which shows whether the current user is
 * linked.
 */
package com.jp.tfsg.google;

import static com.jp.tfsg.google.Host.signIn;
import static com.jp.tfsg.google.Host.toasted;
import static com.jp.tfsg.google.Host.unitySaw;
import static com.jp.tfsg.google.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.callback.BindCallback;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.PaymentStore;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    /** Opens LeadBound's screen, waits for the status on its button, confirms it: the Twitter screen. */
    private static Activity leadBound(String status) throws Exception {
        JapanGameSDK.LeadBound();
        Activity screen = Host.next();
        Button bind = screen.findViewById(R.id.btn_twitter_bind);
        // Waiting for the button to read status makes sure the screen has settled on linking or
        // unlinking before the click.
        waitUntil(() -> bind.getText().toString().equals(status));
        bind.performClick();
        // Confirming on the same screen is expected to start the Twitter screen that next builds.
        screen.findViewById(R.id.btn_inheritance_twitter_confirm).performClick();
        return Host.next();
    }

    @Test
    public void leadBoundLinksAndUnlinksTwitter() throws Exception {
        MainActivity game = Host.launch();
        Host.login(game);
        // nanoTime keeps the Twitter name new to the server on every run.
        String name = "u" + System.nanoTime();
        signIn(leadBound(game.getString(R.string.bbg_text_twitter_bind)), name);
        waitUntil(() -> toasted(game.getString(R.string.bbg_text_twitter_bind_success)));
        // Once linked, the button is expected to show the unbind text followed by the name in
        // brackets; signing in as the same name then unlinks.
        signIn(leadBound(game.getString(R.string.bbg_text_twitter_unbind) + "(" + name + ")"), name);
        waitUntil(() -> toasted(game.getString(R.string.bbg_text_twitter_unbind_success)));
    }

    @Test
    public void aCancelledSignInPublishesTheFailureAndCloses() throws Exception {
        MainActivity game = Host.launch();
        List<Integer> events = new ArrayList<>();
        // Subscribes to events 62 and 64 by annotation. Each handler only records its own number,
        // so the list shows which events arrived and in what order.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(new SDKEventReceiver() {
            @Subscribe(event = 62)
            void onBindFailed(String message) {
                events.add(62);
            }

            @Subscribe(event = 64)
            void onUnbindFailed(String message) {
                events.add(64);
            }
        });
        DraviZaSdk.defaultSdk().bindTwitter(game, null);
        Activity twitter = Host.next();
        signIn(twitter, null);
        // A cancelled sign-in on bindTwitter is expected to finish the Twitter screen at once.
        assertTrue(twitter.isFinishing());
        DraviZaSdk.defaultSdk().unbindTwitter(game, null);
        signIn(Host.next(), null);
        // Both failures must arrive, bind's before unbind's; a duplicate would also fail the
        // equality.
        waitUntil(() -> events.equals(List.of(62, 64)));
    }

    @Test
    public void leadTwiiterTakesOverTheAccountLinkedToTheTwitterUser() throws Exception {
        MainActivity game = Host.launch();
        MAPIUser owner = Host.login(game);
        String name = "u" + System.nanoTime();
        Intent twitterUser = TwitterAuthClient.signInResult(name);
        List<Object> answers = new ArrayList<>();
        // Links the logged-in guest straight to a fresh Twitter user, using the token and secret
        // extras from that user's sign-in result; the wait expects exactly one ok answer.
        AccountManager.getInstance().bindTwitter(game, twitterUser.getStringExtra("token"), twitterUser.getStringExtra("secret"),
                (BindCallback) AccountTest.recorder(answers));
        waitUntil(() -> answers.equals(List.of("ok")));
        // Clearing draviza_sdk removes the saved user, so the takeover starts with no account on
        // the device.
        game.getSharedPreferences("draviza_sdk", 0).edit().clear().commit();

        JapanGameSDK.LeadTwiiter();
        Activity twitter = Host.next();
        // The takeover screen is expected to show the inheritance title and confirm text.
        assertEquals(game.getString(R.string.bbg_text_inheritance_twitter),
                ((TextView) twitter.findViewById(R.id.inheritance_title)).getText().toString());
        assertEquals(game.getString(R.string.bbg_text_inheritance_twitter_confirm),
                ((TextView) twitter.findViewById(R.id.inheritance_text)).getText().toString());
        twitter.findViewById(R.id.btn_inheritance_twitter_confirm).performClick();
        signIn(twitter, name);
        waitUntil(() -> toasted(game.getString(R.string.bbg_text_inheritance_twitter_success)));
        // The takeover is expected to restore the first owner's id, with its open type still
        // guest.
        assertEquals(owner.getId(), PaymentStore.loadUser(game).getId());
        assertEquals("guest", PaymentStore.loadUser(game).getOpenType());

        JapanGameSDK.LeadTwiiter();
        twitter = Host.next();
        twitter.findViewById(R.id.btn_inheritance_twitter_confirm).performClick();
        // Signing in as a name that no account is linked to is expected to toast the failure text
        // formatted with 510135.
        signIn(twitter, "nobody");
        waitUntil(() -> toasted(game.getString(R.string.draviza_inheritances_twitter_fail, 510135)));
    }

    @Test
    public void shareTwitterComposesTheTweetAfterSignIn() throws Exception {
        MainActivity game = Host.launch();
        JapanGameSDK.ShareTwitter("title", "content");
        Activity twitter = Host.next();
        signIn(twitter, "sharer");
        // The screen built after sign-in is the composer, and its text extra is compared word for
        // word.
        assertEquals("click this to twitter two  https://github.com/twitter/twitter-kit-android/wiki/Compose-Tweets",
                Host.next().getIntent().getStringExtra("text"));

        // Sharing through DraviZaSdk with only social_action set is expected, after sign-in, to
        // send the JapanLogin fail callback to Unity.
        SDKParams nothing = new SDKParams();
        nothing.put("social_action", "action_twitter_share");
        DraviZaSdk.defaultSdk().share(game, nothing);
        signIn(Host.next(), "sharer");
        waitUntil(() -> unitySaw("{\"callbackType\":\"JapanLogin\",\"code\":1,\"msg\":\"oninit fail\"}"));
    }
}
