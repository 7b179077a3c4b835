/*
 * Runs one of three inheritance flows, chosen by "inheritance_action" in the SDKParams extra:
 * querying status, creating a password-protected code, or redeeming a code with its password. With
 * showUi on, create and redeem show input layouts, and onClick gathers the fields into fresh
 * SDKParams. With showUi off, the values come straight from the intent's params and outcomes go
 * out through EventPublisher. createInheritance and redeemInheritance check the input formats
 * locally before calling AccountManager. Each callback either updates the screen or publishes an
 * event, then finishes. Unknown actions finish immediately.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.callback.InheritanceCallback;
import com.draviza.sdk.callback.InheritanceRedeemCallback;
import com.draviza.sdk.callback.InheritanceCodeCallback;
import com.draviza.sdk.api.AccountManager;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.ResourceUtil;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;

import java.util.regex.Pattern;

public class InheritancesActivity extends Activity implements View.OnClickListener {

    EditText passwordInput, inheritanceCodeInput;
    private String inheritanceId;
    private String inheritancePassword;
    /**
     * Defaults to true; only a resource whose text is not "true" turns the UI off.
     */
    private boolean showUi = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final int id = ResourceUtil.getStringId(this, "bbg_game_is_show_ui");
        if (id != 0) {
            showUi = Boolean.parseBoolean(getString(id));
        }

        Logger.debug(showUi +"-->oncreate");

        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        String action = sdkParams.get("inheritance_action", "");
        // A missing action arrives as "" and falls to default, closing the activity.
        switch (action) {
            case "action_obtain_inheritance_status":
                // The status query has no UI branch; it always publishes and finishes.
                queryInheritanceStatus(this);
                break;
            case "action_create_inheritance_code":
                if (showUi) {
                    setContentView(R.layout.bbg_activity_inheritances_code);
                    passwordInput = findViewById(R.id.edit_password);
                    findViewById(R.id.btn_cancel).setOnClickListener(this);
                    findViewById(R.id.btn_inheritance_release_confirm).setOnClickListener(this);
                } else {
                    // Headless creation reads "password_code" directly from the intent's params.
                    createInheritance(this, sdkParams);
                }
                break;
            case "action_inheritance_create":
                if (showUi) {
                    setContentView(R.layout.bbg_activity_inheritances_account);
                    passwordInput = findViewById(R.id.edit_password);
                    inheritanceCodeInput = findViewById(R.id.edit_inheritance_code);
                    findViewById(R.id.btn_cancel).setOnClickListener(this);
                    findViewById(R.id.btn_inheritance_account_confirm).setOnClickListener(this);
                } else {
                    // Headless redemption reads both "password_code" and "inheritances_code" from
                    // the intent's params.
                    redeemInheritance(this, sdkParams);
                }
                break;
            default:
                finish();
                break;
        }

    }

    /**
     * Redraws the created-code screen from inheritanceId and inheritancePassword, which
     * createInheritance's success path sets before the first call.
     */
    private void showCreatedCode() {
        setContentView(R.layout.bbg_activity_inheritances_code_created);
        ((TextView) findViewById(R.id.tx_release_inheritance_id)).setText(inheritanceId);
        ((TextView) findViewById(R.id.tx_release_password)).setText(inheritancePassword);
        findViewById(R.id.btn_inheritance_id_copy).setOnClickListener(this);
        findViewById(R.id.btn_inheritance_reset).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_inheritance_reset) {
            setContentView(R.layout.bbg_activity_inheritances_confirm);
            findViewById(R.id.btn_inheritance_reset_confirm).setOnClickListener(this);
            findViewById(R.id.btn_inheritance_reset_back).setOnClickListener(this);
        }
        // Going back from the reset confirmation redraws the code screen from the saved fields.
        if (id == R.id.btn_inheritance_reset_back) showCreatedCode();
        // Recreating reruns onCreate with the same intent, restarting the flow at the screen the
        // intent's action selects.
        if (id == R.id.btn_inheritance_reset_confirm) this.recreate();
        if (id == R.id.btn_inheritance_id_copy) {
            String inheritanceIdText = ((TextView) findViewById(R.id.tx_release_inheritance_id)).getText().toString();
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(inheritanceIdText.trim());
            Toast.makeText(this, getString(R.string.bbg_text_inheritance_copy), Toast.LENGTH_SHORT).show();
        }
        if (id == R.id.btn_inheritance_release_confirm) {
            SDKParams sdkParams = new SDKParams();
            // passwordInput only exists in the UI create layout, which is the only one that wires
            // this button.
            sdkParams.put("password_code", passwordInput.getText().toString());
            createInheritance(this, sdkParams);
        }
        if (id == R.id.btn_inheritance_account_confirm) {
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("password_code", passwordInput.getText().toString());
            // Both inputs come from the redeem layout, the only layout that wires this button.
            sdkParams.put("inheritances_code", inheritanceCodeInput.getText().toString());
            redeemInheritance(this, sdkParams);
        }

        if (id == R.id.btn_cancel) finish();
    }

    public void createInheritance(Activity activity, SDKParams sdkParams) {
        final String password_code = sdkParams.get("password_code", "");
        // Pattern.matches checks the whole string: 6 to 18 ASCII letters or digits. For example,
        // "abc12" (5) and "abc-123" fail, while "abc123" passes.
        boolean match = Pattern.matches("[0-9a-zA-Z]{6,18}", password_code);
        if (match) {
            AccountManager.getInstance().requestInheritanceCode(activity, password_code, new InheritanceCallback() {
                @Override
                public void onSuccess(final String inheritanceCode) {
                    if (showUi) {
                        inheritanceId = inheritanceCode;
                        // The password is kept alongside the code so the created-code screen can
                        // display both.
                        inheritancePassword = password_code;
                        showCreatedCode();
                    } else {
                        EventPublisher.instance().publish(51, password_code, inheritanceCode);
                        finish();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (showUi) {
                        showToast(getString(R.string.draviza_create_inheritances_fail, errorCode));
                    } else {
                        EventPublisher.instance().publish(52, getString(R.string.draviza_create_inheritances_fail, errorCode));
                    }
                    // Failure finishes in both modes, so the UI user must reopen the flow to
                    // retry.
                    finish();
                }
            });
        } else {
            // In UI mode an invalid password only shows a toast and keeps the screen open for
            // correction; headless mode publishes event 52 and closes.
            if (showUi) {
                Toast.makeText(this, getString(R.string.draviza_input_password_error), Toast.LENGTH_SHORT).show();
            } else {
                EventPublisher.instance().publish(52, getString(R.string.draviza_input_password_error));
                finish();
            }
        }
    }

    public void redeemInheritance(Activity activity, SDKParams sdkParams) {
        String password_code = sdkParams.get("password_code", "");
        String inheritances_code = sdkParams.get("inheritances_code", "");

        boolean password_match = Pattern.matches("[0-9a-zA-Z]{6,18}", password_code);
        // The code must be 10 to 18 letters or digits; a 9-character code fails before any request
        // is made.
        boolean inheritance_match = Pattern.matches("[0-9a-zA-Z]{10,18}", inheritances_code);

        // Either check failing gives the same password error message, even when only the code is
        // malformed.
        if (password_match && inheritance_match) {
            AccountManager.getInstance().registerByInheritanceCode(activity, password_code, inheritances_code, new InheritanceRedeemCallback() {

                @Override
                public void onSuccess() {
                    if (showUi) {
                        showToast(getString(R.string.bbg_text_inheritance_success));
                    } else {
                        EventPublisher.instance().publish(53);
                    }
                    finish();
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (showUi) {
                        // UI mode shows the message returned with the failure; headless mode
                        // instead publishes a string built from the error code.
                        showToast(errorMsg);
                    } else {
                        EventPublisher.instance().publish(54, getString(R.string.bbg_text_inheritance_fail, errorCode));
                    }
                    finish();
                }
            });
        } else {
            if (showUi) {
                Toast.makeText(this, getString(R.string.draviza_input_password_error), Toast.LENGTH_SHORT).show();
            } else {
                EventPublisher.instance().publish(54, getString(R.string.draviza_input_password_error));
                finish();
            }
        }
    }

    public void queryInheritanceStatus(Activity activity) {
        AccountManager.getInstance().fetchInheritanceCode(activity, new InheritanceCodeCallback() {
            @Override
            public void onSuccess(String status) {
                EventPublisher.instance().publish(73, status);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                EventPublisher.instance().publish(74, "Failed to query the Inheritances status:" + errorCode);
                finish();
            }
        });
    }

    /**
     * Wraps the work in runOnUiThread so callbacks can call it from any thread; the toast uses a
     * custom layout, centred, for the long duration.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toastStart = new Toast(InheritancesActivity.this);
                View viewToast = LayoutInflater.from(InheritancesActivity.this).inflate(R.layout.bbg_activity_inheritances_toast, null);
                ((TextView) viewToast.findViewById(R.id.tx_inheritance_toast)).setText(msg);
                toastStart.setView(viewToast);
                toastStart.setGravity(Gravity.CENTER, 0, 0);
                toastStart.setDuration(Toast.LENGTH_LONG);
                toastStart.show();
            }
        });
    }

    // Ignores the system font scale so the layouts keep their size
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Replaces the configuration with a default one, whose fontScale is 1, so later calls skip
        // this update.
        if (config.fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
}
