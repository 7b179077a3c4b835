/*
 * Runs a Twitter sign-in and, depending on the "twitter_action" value in the SDKParams passed as
 * the "sdk_params" intent extra, binds, unbinds, recovers a guest account (inheritance) or opens
 * the tweet composer. onCreate reads a show-UI flag from resources. In UI mode the inheritance
 * action first shows a confirm screen whose button starts login, while other actions go straight
 * to login. login asks the shared TwitterAuthClient to authorize, and onActivityResult must
 * forward the result so its callback fires. Each outcome either shows a custom toast (UI mode) or
 * publishes a numbered event through EventPublisher, then finishes the activity.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.callback.BindCallback;
import com.draviza.sdk.callback.GuestRecoverCallback;
import com.draviza.sdk.callback.TwitterUnbindCallback;
import com.draviza.sdk.api.AccountManager;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.ResourceUtil;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.internal.CommonUtils;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

public class MAPITwitterActivity extends Activity implements View.OnClickListener {
    /**
     * Defaults to true; onCreate may override it from a string resource, and every result handler
     * reads it to choose between a toast and a published event.
     */
    private boolean showUi = true;
    /**
     * Used as the log tag for the Twitter logger and for the state-exception report in
     * checkActivity.
     */
    final String platformName = "Twitter";
    final String activityRequiredMessage = "TwitterLoginButton requires an activity. Override getActivity to provide the activity for this button.";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // getStringId returns 0 when the resource is absent, so showUi stays true; otherwise
        // Boolean.parseBoolean maps anything but "true" (in any case) to false.
        int id = ResourceUtil.getStringId(this, "bbg_game_is_show_ui");
        if (id != 0) {
            showUi = Boolean.parseBoolean(this.getString(id));
        }

        // The caller's parameters; the action read from here decides between the confirm screen
        // and a direct login.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");

        if (showUi) {
            String action = sdkParams.get("twitter_action", "");

            // Only inheritance gets a confirm screen before sign-in; its two buttons are handled
            // in onClick.
            if (action.equals("action_twitter_inheritance")) {
                setContentView(R.layout.bbg_activity_twitter_confirm);
                TextView title = findViewById(R.id.inheritance_title);
                title.setText(this.getString(R.string.bbg_text_inheritance_twitter));
                TextView confirmText = findViewById(R.id.inheritance_text);
                confirmText.setText(this.getString(R.string.bbg_text_inheritance_twitter_confirm));

                findViewById(R.id.btn_cancel).setOnClickListener(this);
                findViewById(R.id.btn_inheritance_twitter_confirm).setOnClickListener(this);
            } else {
                login(sdkParams);
            }
        } else {
            login(sdkParams);
        }
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if (viewID == R.id.btn_cancel) {
            finish();
        }

        // Builds fresh params holding only the action, which is all the inheritance path reads
        // after sign-in; other extras from the intent are not carried over.
        if (viewID == R.id.btn_inheritance_twitter_confirm) {
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("twitter_action", "action_twitter_inheritance");
            login(sdkParams);
        }
    }


    /**
     * The authorization result reaches this callback only through onActivityResult below; params
     * is captured so the callback can route by twitter_action.
     */
    public void login(SDKParams params) {
        ensureTwitterCore();
        checkActivity(this);
        getAuthClient().authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The token and secret from the session are what AccountManager takes for bind,
                // unbind and inheritance, while sharing reads its session from TwitterCore
                // instead.
                String twitterName = result.data.getUserName();
                String authToken = result.data.getAuthToken().token;
                String authTokenSecret = result.data.getAuthToken().secret;
                String twitterAction = params.get("twitter_action", "");
                // An action that matches no case does nothing here.
                switch (twitterAction) {
                    case "action_twitter_bind":
                        bindTwitter(twitterName, authToken, authTokenSecret);
                        break;
                    case "action_twitter_share":
                        shareTweet(params);
                        break;
                    case "action_twitter_inheritance":
                        inheritTwitter(twitterName, authToken, authTokenSecret);
                        break;
                    case "action_twitter_unbind":
                        unbindTwitter(twitterName, authToken, authTokenSecret);
                        break;
                }
            }


            @Override
            public void failure(TwitterException exception) {
                // Sign-in failure publishes an event whatever showUi is, with the event number
                // chosen per action (bind 62, share 45, inheritance 56, unbind 64), the same
                // numbers the later failure paths use; the activity finishes for every action.
                String twitterAction = params.get("twitter_action", "");
                switch (twitterAction) {
                    case "action_twitter_bind":
                        EventPublisher.instance().publish(62, getString(R.string.draviza_twitter_login_fail, 540102));
                        break;
                    case "action_twitter_share":
                        EventPublisher.instance().publish(45, getString(R.string.draviza_twitter_login_fail, 540102));
                        break;
                    case "action_twitter_inheritance":
                        EventPublisher.instance().publish(56, getString(R.string.draviza_twitter_login_fail, 540102));
                        break;
                    case "action_twitter_unbind":
                        EventPublisher.instance().publish(64, getString(R.string.draviza_twitter_login_fail, 540102));
                        break;
                }
                finish();
            }
        });
    }


    private void bindTwitter(String twitterName, String authToken, String twitterSecret) {
        AccountManager.getInstance().bindTwitter(this, authToken, twitterSecret, new BindCallback() {
            @Override
            public void onSuccess() {
                // UI mode shows a toast; otherwise event 61 carries the Twitter user name, and the
                // failure branch below uses 62 with the formatted error code.
                if (showUi) {
                    showToast(MAPITwitterActivity.this.getString(R.string.bbg_text_twitter_bind_success));
                } else {
                    EventPublisher.instance().publish(61, twitterName);
                }
                finish();
            }

            @Override
            public void onFailure(int error, String msg) {
                if (showUi) {
                    showToast(MAPITwitterActivity.this.getString(R.string.draviza_bind_twitter_fail, error));
                } else {
                    String errmsg = MAPITwitterActivity.this.getString(R.string.draviza_bind_twitter_fail, error);
                    EventPublisher.instance().publish(62, errmsg);
                }
                finish();
            }
        });
    }


    private void unbindTwitter(String twitterName, String authToken, String twitterSecret) {
        AccountManager.getInstance().unbindTwitter(this, authToken, twitterSecret, new TwitterUnbindCallback() {
            @Override
            public void onSuccess() {
                // UI mode shows a toast; otherwise event 63 carries the user name, and the failure
                // branch below uses 64.
                if (showUi) {
                    showToast(MAPITwitterActivity.this.getString(R.string.bbg_text_twitter_unbind_success));
                } else {
                    EventPublisher.instance().publish(63, twitterName);
                }
                finish();
            }

            @Override
            public void onFailure(int error, String msg) {
                if (showUi) {
                    showToast(MAPITwitterActivity.this.getString(R.string.draviza_unbind_twitter_fail, error));
                } else {
                    String errmsg = MAPITwitterActivity.this.getString(R.string.draviza_unbind_twitter_fail, error);
                    EventPublisher.instance().publish(64, errmsg);
                }
                finish();
            }
        });
    }

    public void inheritTwitter(String twitterName, String authToken, String twitterSecret) {
        AccountManager.getInstance().recoverGuestAccount(this, authToken, twitterSecret, new GuestRecoverCallback() {
            @Override
            public void onSuccess() {
                // Event 55 carries the user name on success; both failure branches below publish
                // 56.
                if (showUi) {
                    showToast(MAPITwitterActivity.this.getString(R.string.bbg_text_inheritance_twitter_success));
                } else {
                    EventPublisher.instance().publish(55, twitterName);
                }
                finish();
            }

            @Override
            public void onFailure(int error, String msg) {
                // 510135: no account is linked to this Twitter user
                if (error == 510135) {
                    // For this code the non-UI message is the not-exist text plus ": " and the
                    // code, e.g. "<text>: 510135"; the UI toast is the same as for any other
                    // error.
                    if (showUi) {
                        showToast(MAPITwitterActivity.this.getString(R.string.draviza_inheritances_twitter_fail, error));
                    } else {
                        String errmsg = MAPITwitterActivity.this.getString(R.string.draviza_twitter_account_not_exist) + ": " + error;
                        EventPublisher.instance().publish(56, errmsg);
                    }
                } else {
                    if (showUi) {
                        showToast(MAPITwitterActivity.this.getString(R.string.draviza_inheritances_twitter_fail, error));
                    } else {
                        String errmsg = MAPITwitterActivity.this.getString(R.string.draviza_inheritances_twitter_fail, error);
                        EventPublisher.instance().publish(56, errmsg);
                    }
                }
                finish();
            }
        });
    }


    public void shareTweet(SDKParams params) {
        String url = params.get("twitter_share_content_url", "");
        String hashtags = params.get("twitter_share_tag", "");
        String content = params.get("twitter_share_quote", "");
        String picUrl = params.get("twitter_share_pic", "");

        ComposerActivity.Builder builder = new ComposerActivity.Builder(this);

        // Text is content, two spaces, then url, e.g. content "Hi" and url "u" give "Hi  u"; with
        // no content it is just the url.
        StringBuffer text = new StringBuffer();
        if (!TextUtils.isEmpty(content)) {
            text.append(content).append("  ");
        }

        if (!TextUtils.isEmpty(url)) {
            text.append(url);
        }

        // Hashtags go to the builder separately with one "#" prepended, e.g. "game" becomes
        // "#game", and do not count toward the empty-text check below.
        if (!TextUtils.isEmpty(hashtags)) {
            builder.hashtags("#" + hashtags);
        }

        // With neither content nor url there is nothing to post, so share-fail event 45 is
        // published with code 110002 and the activity closes.
        if (TextUtils.isEmpty(text)) {
            EventPublisher.instance().publish(45,
                    getString(R.string.draviza_twitter_share_fail, 110002));
            finish();
            return;
        }

        if (!TextUtils.isEmpty(picUrl)) {
            // A failing parse or permission grant is caught and printed, and the composer still
            // opens without the image.
            try {
                Uri imageUri = Uri.parse(picUrl);
                Logger.log(imageUri.toString());
                grantUriPermission(getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                builder.image(imageUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Takes the session from TwitterCore's session manager rather than from the authorize
        // result.
        builder.session(TwitterCore.getInstance().getSessionManager().getActiveSession());
        builder.text(text.toString());
        // The composer runs as its own activity, so this one finishes right after starting it.
        startActivity(builder.createIntent());
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the auth client's request code are forwarded; this forwarding is
        // what triggers the success or failure callback in login.
        if (requestCode == getAuthClient().getRequestCode()) {
            getAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every instance of this activity shares the one static client.
     */
    private static TwitterAuthClient getAuthClient() {
        return AuthClientHolder.authClient;
    }

    private void ensureTwitterCore() {
        try {
            // Called for its exception only: getInstance throws IllegalStateException when Twitter
            // has not been set up, which is logged here instead of propagating.
            TwitterCore.getInstance();
        } catch (IllegalStateException e) {
            Twitter.getLogger().e(platformName, e.getMessage());
        }
    }

    private void checkActivity(Activity activity) {
        // Reports through the Twitter kit helper when the activity is null or already finishing.
        if (activity == null || activity.isFinishing()) {
            CommonUtils.logOrThrowIllegalStateException(platformName, activityRequiredMessage);
        }
    }

    /**
     * Holder idiom: the client is created on the first getAuthClient call, and JVM class
     * initialization makes that happen once.
     */
    private static class AuthClientHolder {
        private static final TwitterAuthClient authClient = new TwitterAuthClient();
    }

    private void showToast(final String msg) {
        // runOnUiThread lets the account callbacks call this from any thread; when already on the
        // main thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(MAPITwitterActivity.this);
                LayoutInflater inflater = LayoutInflater.from(MAPITwitterActivity.this);
                // A custom layout, centred on screen and shown for the long duration, replaces the
                // default toast look.
                View rootView = inflater.inflate(R.layout.bbg_activity_inheritances_toast, null);
                TextView tv = rootView.findViewById(R.id.tx_inheritance_toast);
                tv.setText(msg);
                toast.setView(rootView);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    // Keep the default font scale so the system font size does not affect the layout
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // setToDefaults resets the whole Configuration, which brings fontScale back to 1; the
        // update is applied to these Resources before they are returned.
        if (config.fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
