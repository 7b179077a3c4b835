package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for the Twitter Kit's tweet composer (Twitter can't be reached here): it shows the
 * tweet's text, hashtags and image address as the composer would prefill them.
 */
public class ComposerActivity extends Activity {
    public static final String EXTRA_TEXT = "text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        Intent intent = getIntent();
        view.setText(intent.getStringExtra(EXTRA_TEXT) + " " + intent.getStringExtra("hashtags") + "\n" + intent.getData());
        setContentView(view);
    }

    public static class Builder {
        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(context, ComposerActivity.class);
        }

        /**
         * A null session is kept as a null user name. Twitter Kit's Builder throws on a null
         * session, and its createIntent throws when no session was set.
         */
        public Builder session(TwitterSession session) {
            intent.putExtra("user_name", session == null ? null : session.getUserName());
            return this;
        }

        public Builder text(String text) {
            intent.putExtra(EXTRA_TEXT, text);
            return this;
        }

        public Builder hashtags(String... hashtags) {
            intent.putExtra("hashtags", String.join(" ", hashtags));
            return this;
        }

        public Builder image(Uri imageUri) {
            intent.setData(imageUri);
            return this;
        }

        public Intent createIntent() {
            return intent;
        }
    }
}
