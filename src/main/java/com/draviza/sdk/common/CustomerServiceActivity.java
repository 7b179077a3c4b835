/*
 * Shows a full-screen support web page with a navigation bar beneath it, with the whole view tree
 * built in code. onCreate reads the SDKParams passed under "sdk_params". setupViews stacks the
 * WebView and then the toolbar in a vertical black layout and attaches it directly to the window's
 * decor view. Page scripts reach the role details held in sdkParams through the "androidJs"
 * bridge, either as URL-encoded mail text or by opening an email app. Each time the activity is
 * created, any stored pending payment results are forwarded to DraviZaService, and onDestroy tears
 * the WebView down.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.util.PaymentStore;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CustomerServiceActivity extends Activity {
    /**
     * The window's decor view, cast to FrameLayout; contentLayout is added to it rather than set
     * with setContentView.
     */
    private FrameLayout decorView;
    private WebView webView;
    private LinearLayout contentLayout;
    /**
     * Assigned in onCreate before setupViews, which reads "web_url" from it; the bridge methods
     * read the role fields from it on every call.
     */
    private SDKParams sdkParams;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before any content is attached, which is why it
        // precedes setupViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");

        setupViews();

        // Runs on every creation, so each result the store still reports is sent again on each
        // visit to this screen.
        sendPendingPaymentResults();
    }

    public void setupViews() {
        decorView = (FrameLayout) getWindow().getDecorView();
        contentLayout = new LinearLayout(this);
        contentLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // A missing key and an explicit empty value both come back as "" here.
        String webUrl = sdkParams.get("web_url", "");
        // Any empty value falls back to the stored default page, so a caller that passes no
        // "web_url" still gets a page.
        String url = "".equals(webUrl) ? PaymentStore.getDefaultWebUrl(this) : webUrl;
        // The WebView is added before the toolbar, so in the vertical layout the bar ends up below
        // the page.
        setupWebView(url);
        setupToolbar();

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        decorView.addView(contentLayout, frameParams);
    }

    private void setupWebView(final String url) {
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        // Registered before loadUrl so the first page load can already call window.androidJs.
        webView.addJavascriptInterface(new JsBridge(this), "androidJs");
        webView.loadUrl(url);
        // Zero height with weight 1 lets the WebView take whatever height the toolbar leaves.
        contentLayout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    // Exposed to the page's JavaScript as "androidJs"
    private class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Builds a signature block for the page to use as a mail body: role id, name, level, zone,
         * device brand#model, OS release and game version, framed by separator lines and the two
         * tip strings.
         */
        @JavascriptInterface
        public String getEmailText() {
            String roleId = sdkParams.get("role_id", "");
            String roleName = sdkParams.get("role_name", "");
            String roleLevel = sdkParams.get("role_level", "");
            String version = sdkParams.get("game_version", "");
            String zoneName = sdkParams.get("zone_name", "");
            StringBuffer sb = new StringBuffer();
            sb.append("\n\n\n").append("---------------------------------------").append("\n")
                    .append("FROM DMM GAME PLAYER").append("\n")
                    .append(getString(R.string.draviza_role_id, roleId)).append("\n")
                    .append(getString(R.string.draviza_role_name, roleName)).append("\n")
                    .append(getString(R.string.draviza_role_level, roleLevel)).append("\n")
                    .append(getString(R.string.draviza_zone_name, zoneName)).append("\n")
                    .append(getString(R.string.draviza_mobile_model, android.os.Build.BRAND))
                    .append("#").append(android.os.Build.MODEL).append("\n")
                    .append("os: ").append(android.os.Build.VERSION.RELEASE).append("\n")
                    .append("app ver: ").append(version).append("\n\n")
                    .append(getString(R.string.draviza_mobile_mail_tips2)).append("\n")
                    .append("---------------------------------------").append("\n")
                    .append(getString(R.string.draviza_mobile_mail_tips1)).append("\n")
                    .append("  \n\n\n");
            try {
                // URLEncoder turns spaces into '+', so they are rewritten as %20 for mail-style
                // bodies; for example "os: 14" becomes "os%3A%2014".
                return URLEncoder.encode(sb.toString(), "UTF-8").replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Reached only when UTF-8 encoding throws, in which case the page receives an empty
            // string.
            return "";
        }

        /**
         * Composes nearly the same text as getEmailText, without the header line and with "os:
         * android", leaves it unencoded, and hands it with the page-supplied address and subject
         * to an email app.
         */
        @JavascriptInterface
        public void androidSendEmail(String emailAddress, String subject) {
            String roleId = sdkParams.get("role_id", "");
            String roleName = sdkParams.get("role_name", "");
            String roleLevel = sdkParams.get("role_level", "");
            String version = sdkParams.get("game_version", "");
            String zoneName = sdkParams.get("zone_name", "");
            StringBuffer sb = new StringBuffer();
            sb.append("\n\n\n").append("---------------------------------------").append("\n")
                    .append(getString(R.string.draviza_role_id, roleId)).append("\n")
                    .append(getString(R.string.draviza_role_name, roleName)).append("\n")
                    .append(getString(R.string.draviza_role_level, roleLevel)).append("\n")
                    .append(getString(R.string.draviza_zone_name, zoneName)).append("\n")
                    .append(getString(R.string.draviza_mobile_model, android.os.Build.BRAND))
                    .append("#").append(android.os.Build.MODEL).append("\n")
                    .append("os: android ").append(android.os.Build.VERSION.RELEASE).append("\n")
                    .append("app ver: ").append(version).append("\n\n")
                    .append(getString(R.string.draviza_mobile_mail_tips2)).append("\n")
                    .append("---------------------------------------").append("\n")
                    .append(getString(R.string.draviza_mobile_mail_tips1)).append("\n")
                    .append("  \n\n\n");

            Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email
            // addresses.
            intentEmail.setData(Uri.parse("mailto:" + emailAddress));
            intentEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
            intentEmail.putExtra(Intent.EXTRA_TEXT, sb.toString());

            // Checking for a handler first avoids an exception from starting an intent no app can
            // handle; without one, only a toast is shown.
            if (intentEmail.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intentEmail, 0xffb0);
            } else {
                Toast.makeText(CustomerServiceActivity.this,
                        "Can not find Email Client App", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a horizontal bar of back, refresh and forward icons, a flexible spacer, then a close
     * icon, all 20dp squares with 8dp top and bottom margins.
     */
    private void setupToolbar() {
        LinearLayout layoutBar = new LinearLayout(this);
        layoutBar.setOrientation(LinearLayout.HORIZONTAL);
        // For example, at density 2.0 this is 40px for each icon's width and height.
        int height = dpToPx(20);

        ImageView btnBack = new ImageView(this);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(height, height);
        int dp8 = dpToPx(8);
        // Back and forward get 16dp on each side; refresh gets 24dp, which widens the gap around
        // the middle icon.
        backParams.setMargins(2 * dp8, dp8, 2 * dp8, dp8);
        btnBack.setBackgroundResource(R.drawable.bbg_webview_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history this click does nothing; it never closes the activity.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        layoutBar.addView(btnBack, backParams);

        ImageView btnRefresh = new ImageView(this);
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(height, height);
        refreshParams.setMargins(3 * dp8, dp8, 3 * dp8, dp8);
        btnRefresh.setBackgroundResource(R.drawable.bbg_webview_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        layoutBar.addView(btnRefresh, refreshParams);

        ImageView btnForward = new ImageView(this);
        LinearLayout.LayoutParams forwardParams = new LinearLayout.LayoutParams(height, height);
        forwardParams.setMargins(2 * dp8, dp8, 2 * dp8, dp8);
        btnForward.setBackgroundResource(R.drawable.bbg_webview_go);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        layoutBar.addView(btnForward, forwardParams);

        View view = new View(this);
        // Zero width with weight 1 absorbs all leftover width and pushes the close icon to the
        // right edge.
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, height, 1);
        layoutBar.addView(view, spaceParams);

        ImageView btnClose = new ImageView(this);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(height, height);
        closeParams.setMargins(2 * dp8, dp8, 2 * dp8, dp8);
        btnClose.setBackgroundResource(R.drawable.bbg_webview_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layoutBar.addView(btnClose, closeParams);

        // As the last child of the vertical content layout, the bar sits below the WebView.
        contentLayout.addView(layoutBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blank page and RAM-only cache clear run before the WebView is removed from its
        // parent, and destroy is called only after it has left the view hierarchy.
        webView.loadUrl("about:blank");
        webView.clearCache(false);
        contentLayout.removeView(webView);
        webView.destroy();
    }

    private int dpToPx(float dpValue) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel; for example, 20dp at density 2.625 gives 52.5 +
        // 0.5 = 53px.
        return (int) (dpValue * density + 0.5f);
    }

    private void sendPendingPaymentResults() {
        ArrayList<PaymentResult> pendingResults = PaymentStore.getPendingPaymentResults(getApplicationContext());
        // A null or empty list sends nothing.
        if (pendingResults != null && pendingResults.size() > 0) {
            for (int i = 0; i < pendingResults.size(); i++) {
                sendPaymentResult(pendingResults.get(i));
            }
        }
    }

    private void sendPaymentResult(PaymentResult paymentResult) {
        // Each result starts the service separately, with the action and the five result fields as
        // string-keyed extras.
        Intent intent = new Intent(this, DraviZaService.class);
        intent.setAction("handle_payment_result_action");
        intent.putExtra("orderNum", paymentResult.getOrderNum());
        intent.putExtra("payResult", paymentResult.getPayResult());
        intent.putExtra("payToken", paymentResult.getPayToken());
        intent.putExtra("signature", paymentResult.getSignature());
        intent.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
        startService(intent);
    }
}
