/*
 * Lets the player issue an inheritance code or bind or unbind Twitter. When the UI is off, it only
 * reports the Twitter binding status through EventPublisher and closes. The string resource
 * "bbg_game_is_show_ui" picks the mode. onCreate always calls queryBindStatus, and its callback
 * either relabels the bind button or publishes and finishes. bindStatus, saved by that callback,
 * later decides whether confirming unbinds or binds. The confirmation screen replaces the content
 * view, and cancelling recreates the activity to return to the first screen.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.callback.BindStatusCallback;
import com.draviza.sdk.api.AccountManager;
import com.draviza.sdk.util.ResourceUtil;
import com.draviza.sdk.event.EventPublisher;

public class InheriAndBindActivity extends Activity implements View.OnClickListener {

    /**
     * Stays false when the resource does not exist (id 0), so the headless mode is the default
     * here.
     */
    private boolean showUi = false;
    Button bindButton;
    /**
     * 1 means bound; every other value is treated as unbound. It stays 0 until the status query
     * succeeds.
     */
    int bindStatus = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final int id = ResourceUtil.getStringId(this, "bbg_game_is_show_ui");
        if (id != 0) {
            // parseBoolean yields true only for "true", ignoring case; "yes" or "1" keep the UI
            // off.
            showUi = Boolean.parseBoolean(getString(id));
        }

        if (showUi) {
            setContentView(R.layout.bbg_activity_inheritances_and_bind);
            findViewById(R.id.btn_inheritances_release).setOnClickListener(this);
            bindButton = findViewById(R.id.btn_twitter_bind);
            bindButton.setOnClickListener(this);
            findViewById(R.id.twitter_bind_close).setOnClickListener(this);
        }

        queryBindStatus();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Swaps the whole content view for the confirmation layout, so the earlier buttons are no
        // longer shown.
        if (id == R.id.btn_twitter_bind) {
            setContentView(R.layout.bbg_activity_twitter_confirm);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
            findViewById(R.id.btn_inheritance_twitter_confirm).setOnClickListener(this);
        }

        if (id == R.id.btn_inheritances_release) {
            DraviZaSdk.defaultSdk().createInheritances(this, null);
            finish();
        }

        if (id == R.id.btn_inheritance_twitter_confirm) {
            // Uses the last status the query reported; before any reply it is 0, so confirming
            // binds.
            if (bindStatus == 1) {
                DraviZaSdk.defaultSdk().unbindTwitter(this, null);
            } else {
                DraviZaSdk.defaultSdk().bindTwitter(this, null);
            }
            finish();
        }

        if (id == R.id.btn_cancel) {
            // recreate reruns onCreate, restoring the first layout and querying the binding status
            // again.
            this.recreate();
        }

        if (id == R.id.twitter_bind_close) {
            finish();
        }
    }

    public void queryBindStatus() {
        AccountManager.getInstance().queryBindStatus(this, new BindStatusCallback() {
            @Override
            public void onSuccess(int status, String screenName) {
                bindStatus = status;
                if (showUi) {
                    // The label update is posted to the button so it runs on the UI thread,
                    // whatever thread delivers the callback.
                    bindButton.post(new Runnable() {
                        public void run() {
                            String text;
                            if (bindStatus == 1) {
                                // For example, screenName "abc" yields the unbind label followed
                                // by "(abc)".
                                text = getString(R.string.bbg_text_twitter_unbind) + String.format("(%s)", screenName);
                            } else {
                                text = getString(R.string.bbg_text_twitter_bind);
                            }
                            bindButton.setText(text);
                        }
                    });
                } else {
                    // Headless mode reports status and screen name as event 71 and closes at once.
                    EventPublisher.instance().publish(71, status, screenName);
                    finish();
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // In UI mode a failure changes nothing and the button keeps its layout text.
                if (!showUi) {
                    EventPublisher.instance().publish(72, "Failed to query the Twitter binding status:" + errorCode);
                    finish();
                }
            }
        });
    }

    // Ignores the system font scale so the layouts keep their size
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Replaces the configuration with a default one, whose fontScale is 1, so later calls find
        // 1 and skip the update.
        if (config.fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
}
