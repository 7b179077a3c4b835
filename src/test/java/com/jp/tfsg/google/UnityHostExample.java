package com.jp.tfsg.google;

import static com.jp.tfsg.google.Host.unitySaw;
import static com.jp.tfsg.google.Host.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dmm.games.billing.DmmBillingServiceStandIn;
import com.draviza.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start (README): does Unity's part with the stand-ins and prints what reaches Unity and each
 * screen that opens. Host screens answer as their stand-ins do by default: the purchase comes back
 * cancelled, the Twitter sign-in is a made-up user.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the next Unity log line to print. It only grows, so no line is printed twice across
     * show() calls.
     */
    private int shown;

    private void show(String step, Activity screen, int textId) {
        // A textId of 0 prints no text. Any other id needs a non-null screen that holds a TextView
        // with that id.
        String text = textId == 0 ? "" : " [" + ((TextView) screen.findViewById(textId)).getText() + "]";
        System.out.println("== " + step + (screen == null ? "" : ": screen " + screen.getClass().getSimpleName()) + text);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (; shown < unity.size(); shown++) {
            System.out.println("   Unity <- " + unity.get(shown).msg);
        }
    }

    @Test
    public void run() throws Exception {
        Host.store();
        Host.handBilling("com.dmm.games.billing.BIND", "com.dmm.games.player",
                new DmmBillingServiceStandIn(RuntimeEnvironment.getApplication(), "dmm-player-1"));
        show("MainActivity", Host.launch(), 0);
        JapanGameSDK.JapanLogin();
        waitUntil(() -> unitySaw("JapanLogin"));
        show("JapanLogin", null, 0);
        JapanGameSDK.submitRoleData("r1", "Hero", "12", "z1", "Zone 1");
        show("submitRoleData", null, 0);

        JapanGameSDK.JapanChongZhi("", "", "", "", "", "gem_100", "cp-1");
        Activity pay = Host.next();
        waitUntil(() -> shadowOf(pay).getLastIntentSenderRequest() != null);
        // The printed order key is D100001 when gem_100 is the server's first order, because order
        // numbers count up from 100000 + 1.
        show("JapanChongZhi (order " + Host.server.orders.keySet() + ", store's purchase screen cancelled)", pay, 0);
        // Answers the waiting purchase screen as cancelled, with no result data, under request
        // code 10001.
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        waitUntil(() -> unitySaw("JapanCongzi"));
        show("purchase screen answered", null, 0);

        JapanGameSDK.custComplaint("r1", "Hero", "12", "Zone 1");
        show("custComplaint", Host.next(), 0);
        JapanGameSDK.LeadBound();
        Activity bound = Host.next();
        // The Twitter bind button's text is empty at first, so the step waits until it is filled
        // before printing it.
        waitUntil(() -> !((TextView) bound.findViewById(R.id.btn_twitter_bind)).getText().toString().isEmpty());
        show("LeadBound", bound, R.id.btn_twitter_bind);
        JapanGameSDK.LeadPassword();
        show("LeadPassword", Host.next(), R.id.btn_inheritance_account_confirm);

        JapanGameSDK.LeadTwiiter();
        Activity twitter = Host.next();
        show("LeadTwiiter", twitter, R.id.inheritance_text);
        twitter.findViewById(R.id.btn_inheritance_twitter_confirm).performClick();
        Host.signIn(twitter, "player_one");
        String notLinked = twitter.getString(R.string.draviza_inheritances_twitter_fail, 510135);
        waitUntil(() -> Host.toasted(notLinked));
        System.out.println("== signed in as player_one: toast [" + notLinked + "]");

        JapanGameSDK.ShareTwitter("title", "content");
        // ShareTwitter first opens a sign-in screen. Once that is answered, the next screen is the
        // composer, and its text extra is printed as the tweet.
        twitter = Host.next();
        Host.signIn(twitter, "player_one");
        Activity composer = Host.next();
        show("ShareTwitter, signed in as player_one", composer, 0);
        System.out.println("   tweet: " + composer.getIntent().getStringExtra("text"));
    }
}
