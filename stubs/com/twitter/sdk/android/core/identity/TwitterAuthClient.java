package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

/**
 * Stand-in for the Twitter Kit's sign-in client (a sign-in service can't be had here). authorize
 * starts the sign-in screen for result; onActivityResult answers the callback from what that
 * screen hands back: signInResult() for a signed-in user, anything else is a failure.
 */
public class TwitterAuthClient {
    public static final String ACTION_SIGN_IN = "com.twitter.sdk.android.SIGN_IN";
    private static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    /**
     * Twitter Kit's authorize throws on a null activity or callback. Here both go unchecked, and a
     * second call replaces the waiting callback.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (pending == null || requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("screen_name")) {
            TwitterSession session = new TwitterSession(data.getStringExtra("token"), data.getStringExtra("secret"),
                    data.getStringExtra("screen_name"));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            pending.success(new Result<>(session));
        } else {
            pending.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }

    /**
     * What the sign-in screen hands back for a user: the screen name, and an access token that,
     * as Twitter's do, starts with the user and stays the same for every sign-in of that user.
     */
    public static Intent signInResult(String screenName) {
        // Twitter's own access tokens begin with the numeric user id; this one begins with the
        // screen name.
        String token = screenName + "-" + UUID.nameUUIDFromBytes(screenName.getBytes()).toString().replace("-", "");
        return new Intent().putExtra("screen_name", screenName).putExtra("token", token)
                .putExtra("secret", UUID.nameUUIDFromBytes(token.getBytes()).toString().replace("-", ""));
    }
}
