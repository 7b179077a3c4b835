/*
 * Runs account operations against the backend through a single shared instance: DMM and guest
 * login, creating, fetching and redeeming inheritance codes, Twitter bind, unbind and status, and
 * guest recovery through Twitter credentials. Most methods read the stored MAPIUser from
 * PaymentStore, take a URL from ApiUrls, build a string parameter map and send it through
 * HttpClient, passing the user's token where the endpoint needs one. Login outcomes are published
 * through EventPublisher, while every other operation reports to the callback the caller passes
 * in. Successful logins, redemption and recovery write a user back to PaymentStore, and that
 * stored user decides what later calls send or whether they fail before any request.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.callback.BindCallback;
import com.draviza.sdk.callback.BindStatusCallback;
import com.draviza.sdk.callback.GuestRecoverCallback;
import com.draviza.sdk.callback.InheritanceCallback;
import com.draviza.sdk.callback.InheritanceCodeCallback;
import com.draviza.sdk.callback.InheritanceRedeemCallback;
import com.draviza.sdk.callback.TwitterUnbindCallback;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.DeviceAccountProvider;
import com.draviza.sdk.util.PaymentStore;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.listener.ResponseListener;
import com.draviza.sdk.lib.network.HttpClient;
import com.draviza.sdk.pay.dmm.IabHelper;
import com.draviza.sdk.pay.google.IabResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountManager {

    /**
     * The instance is built once, on the first getInstance call, by JVM class initialization, so
     * concurrent first calls need no locking.
     */
    private static class SingletonHolder {
        private static final AccountManager INSTANCE = new AccountManager();
    }

    private AccountManager() {
    }

    public static AccountManager getInstance() {
       return SingletonHolder.INSTANCE;
    }

    /**
     * Login goes through up to three asynchronous stages: billing-helper setup, which yields the
     * DMM games ID and its signature, then a POST to the login URL, then a delayed save and token
     * publish on success. Any failure is published under 5 with a message instead of reaching a
     * callback.
     */
    public void loginDmm(final Activity activity) {
        MAPIUser user = PaymentStore.loadUser(activity);
        // guest无需调整dmm登录
        if (user != null && user.getOpenType().equals(OpenType.GUEST)) {
            loginGuest(activity);
            return;
        }
        // A new helper is made on each call; the setup listener reads the ID fields from the
        // setup's extra bundle.
        IabHelper iabHelper = new IabHelper(activity);
        iabHelper.enableDebugLogging(true);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final IabHelper helper, Bundle extraInfo, IabResult result) {
                if (!result.isSuccess()) {
                    //消息转发
                    EventPublisher.instance().publish(5,result.getMessage());
                    return;
                }
                // Without the extra bundle there is no ID or signature to send, so the login stops
                // here after releasing the helper.
                if (extraInfo == null) {
                    helper.dispose();
                    //消息转发
                    EventPublisher.instance().publish(5,"DMM_GAMES_ID is null");
                    return;
                }
                String url = ApiUrls.getInstance().getLoginUrl();
                final Map<String, String> params = new HashMap<>();
                params.put("openType", OpenType.DMM);
                // Both values are read before dispose is called below, so the helper is no longer
                // needed once the request is sent.
                params.put("dmm_games_id_signature", extraInfo.getString("DMM_GAMES_ID_SIGNATURE"));
                params.put("dmm_games_id", extraInfo.getString("DMM_GAMES_ID"));
                if (helper != null) {
                    helper.dispose();
                }
                HttpClient.getInstance().post(url, params, new ResponseListener() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        EventPublisher.instance().publish(5,
                                activity.getString(R.string.draviza_login_fail, errorCode));
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        // The -1 default makes a reply with no numeric code count as a failure;
                        // the same code is formatted into the localized failure string.
                        int code = json.optInt("code", -1);
                        Logger.log(json.toString());
                        if (code != 0) {
                            EventPublisher.instance().publish(5, activity.getString(R.string.draviza_login_fail, code));
                        } else {
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                final MAPIUser user = ApiClient.getInstance().parseUser(data);

                                // Saving the user and publishing its token under 4 run 300 ms
                                // later on the looper of the thread that made this Handler, so the
                                // registration event below is sent before the user is stored.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PaymentStore.saveUser(activity, user);
                                        //消息转发
                                        EventPublisher.instance().publish(4, user.getToken());
                                    }
                                }, 300);

                                // An isCreate value of 1 marks an account created by this login,
                                // and only then is a registration event tracked with the open type
                                // as its "from" value, here DMM.
                                if (user.getIsCreate() == 1) {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    String type;
                                    if (params.get("openType") == null) {
                                        type = "";
                                    } else {
                                        type = params.get("openType");
                                    }
                                    map.put("from", type);
                                    AppsFlyerLib.getInstance().trackEvent(activity, "af_complete_registration", map);
                                }
                            } else {
                                // A zero code with no data object still counts as failure, and the
                                // message then shows code 0.
                                EventPublisher.instance().publish(5, activity.getString(R.string.draviza_login_fail, code));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Guest login builds the account identity from local state: with no stored user it sends the
     * device account only; with one it sends the stored account and user id so the server can
     * return that same user. Results go out through the same event ids and delayed save as the DMM
     * login.
     */
    public void loginGuest(final Activity activity) {
        String url = ApiUrls.getInstance().getLoginUrl();
        final Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.GUEST);
        MAPIUser user = PaymentStore.loadUser(activity);
        // After a redemption or recovery has stored a guest, this branch sends that user's account
        // and userUid rather than a fresh device account.
        if(user == null){
            params.put("account", DeviceAccountProvider.getAccount(activity));
        }else{
            params.put("account", user.getAccount());
            params.put("userUid", user.getId());
        }
         HttpClient.getInstance().post(url, params, new ResponseListener() {
			@Override
			public void onFailure(int errorCode, String errorMsg) {
                EventPublisher.instance().publish(5,
                        activity.getString(R.string.draviza_login_fail, errorCode));
			}
			@Override
			public void onSuccess(JSONObject json) {
				int code = json.optInt("code", -1);
                Logger.log(json.toString());
                if (code != 0) {
                    EventPublisher.instance().publish(5, activity.getString(R.string.draviza_login_fail, code));
                } else {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        final MAPIUser user = ApiClient.getInstance().parseUser(data);

                        // The delayed runnable captures the parsed user, so the stored user is
                        // replaced only after the 300 ms delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PaymentStore.saveUser(activity, user);
                                //消息转发
                                EventPublisher.instance().publish(4, user.getToken());
                            }
                        }, 300);

                        // For guests the tracked "from" value is the GUEST open type set above.
                        if (user.getIsCreate() == 1) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            String type;
                            if (params.get("openType") == null) {
                                type = "";
                            } else {
                                type = params.get("openType");
                            }
                            map.put("from", type);
                            AppsFlyerLib.getInstance().trackEvent(activity, "af_complete_registration", map);
                        }
                    } else {
                        EventPublisher.instance().publish(5, activity.getString(R.string.draviza_login_fail, code));
                    }
                }
			}
		});
    }


    /**
     * Creates an inheritance code protected by the given password for the logged-in user. A stored
     * user with a token is required; otherwise the callback gets 110112 with the account-exception
     * text and no request is made.
     */
    public void requestInheritanceCode(final Activity activity, String password, final InheritanceCallback callback) {
        MAPIUser user = PaymentStore.loadUser(activity);

        if (user != null && user.getToken() != null) {
            String url = ApiUrls.getInstance().getCreateInheritanceUrl();
            Map<String, String> params = new HashMap<>();
            params.put("inheritancePassword", password);
            HttpClient.getInstance().post(url, params, user.getToken(), new ResponseListener() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    callback.onFailure(errorCode, errorMsg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("code", -1);
                    String desc = json.optString("desc");
                    // Success needs both code 0 and a data object; a missing code counts as -1 and
                    // fails, and the server's desc text is passed through.
                    if (code != 0 || json.optJSONObject("data") == null) {
                        callback.onFailure(code, desc);
                    } else {
                        JSONObject rsp = json.optJSONObject("data");
                        // optString yields an empty string when the field is absent, so success
                        // can deliver an empty code.
                        String inheritanceCodeRsp = rsp.optString("inheritanceCode");
                        callback.onSuccess(inheritanceCodeRsp);
                    }
                }
            });
        } else {
            callback.onFailure(110112, activity.getString(R.string.bbg_tips_account_exception));
        }
    }

    /**
     * Redeems a code and password to take over an account on this device, sending the device
     * account as a guest with no token. No stored user is needed, which lets a fresh install call
     * it.
     */
    public void registerByInheritanceCode(final Activity activity, String password, String inheritanceCode, final InheritanceRedeemCallback callback) {
        String url = ApiUrls.getInstance().getInheritanceLoginUrl();
        final String account = DeviceAccountProvider.getAccount(activity);
        Map<String, String> params = new HashMap<>();
        params.put("inheritancePwd", password);
        params.put("inheritanceCode", inheritanceCode);
        params.put("account", account);
        params.put("openType", OpenType.GUEST);
        HttpClient.getInstance().post(url, params, new ResponseListener() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                callback.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                int code = json.optInt("code", -1);
                String desc = json.optString("desc");
                if (code != 0 || json.optJSONObject("data") == null) {
                    callback.onFailure(code, desc);
                } else {
                    JSONObject datas = json.optJSONObject("data");
                    String userUidRsp = datas.optString("userUid");
                    // optString returns an empty string rather than null for a missing field, so
                    // the empty check decides this case; an empty userUid reports failure with
                    // code 0.
                    if (userUidRsp != null && !"".equals(userUidRsp)) {
                        // The stored user carries only id, account and the GUEST open type,
                        // replacing any previous user; a following loginGuest then sends this
                        // account and userUid.
                        MAPIUser user = new MAPIUser();
                        user.setId(userUidRsp);
                        user.setAccount(account);
                        user.setOpenType(OpenType.GUEST);
                        PaymentStore.saveUser(activity, user);
                        callback.onSuccess();
                    } else {
                        callback.onFailure(code, desc);
                    }
                }
            }
        });
    }

    /**
     * Binds Twitter OAuth credentials to the logged-in account. The stored user must have both
     * account and token, else the callback gets 110112 with no request.
     */
    public void bindTwitter(final Activity activity, String accessToken, String accessSecret, final BindCallback callback) {
        MAPIUser user = PaymentStore.loadUser(activity);

        if (user != null && user.getAccount() != null && user.getToken() != null) {
            String url = ApiUrls.getInstance().getTwitterBindUrl();
            Map<String, String> params = new HashMap<>();
            params.put("account", user.getAccount());
            params.put("openType", OpenType.TWITTER);
            params.put("outhAccessToken", accessToken);
            params.put("outhAccessSecret", accessSecret);
            HttpClient.getInstance().post(url, params, user.getToken(), new ResponseListener() {
                @Override
                public void onFailure(int code, String errorMsg) {
                    callback.onFailure(code, errorMsg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("code", -1);
                    String desc = json.optString("desc");
                    // Binding succeeds only with code 0 and a data object; code 0 without data
                    // fails with code 0 and desc.
                    if (code != 0) {
                        callback.onFailure(code, desc);
                    } else {
                        JSONObject rsp = json.optJSONObject("data");
                        if (rsp != null) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(code, desc);
                        }
                    }
                }
            });
        } else {
            callback.onFailure(110112, activity.getString(R.string.bbg_tips_account_exception));
        }
    }

    /**
     * Unbinding uses the same URL and parameters as binding but sends them with a DELETE, so the
     * HTTP method alone tells the two apart. The stored user must have account and token, else
     * 110112 is reported.
     */
    public void unbindTwitter(final Activity activity, String accessToken, String accessSecret, final TwitterUnbindCallback callback) {
        MAPIUser user = PaymentStore.loadUser(activity);

        if (user != null && user.getAccount() != null && user.getToken() != null) {
            String url = ApiUrls.getInstance().getTwitterBindUrl();
            Map<String, String> params = new HashMap<>();
            params.put("account", user.getAccount());
            params.put("openType", OpenType.TWITTER);
            params.put("outhAccessToken", accessToken);
            params.put("outhAccessSecret", accessSecret);
            HttpClient.getInstance().delete(url, params, user.getToken(), new ResponseListener() {
                @Override
                public void onFailure(int code, String errorMsg) {
                    callback.onFailure(code, errorMsg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("code", -1);
                    String desc = json.optString("desc");
                    // Unlike binding, a zero code is enough here; any data object is ignored.
                    if (code != 0) {
                        callback.onFailure(code, desc);
                    } else {
                        callback.onSuccess();
                    }
                }
            });
        } else {
            callback.onFailure(110112, activity.getString(R.string.bbg_tips_account_exception));
        }
    }


    /**
     * Recovers a guest account from Twitter credentials, posting them with the device account to
     * the Twitter login URL without a token. On success it stores a guest user the same way
     * redemption does, so later guest logins use the recovered user id.
     */
    public void recoverGuestAccount(final Activity activity, String accessToken, String accessSecret, final GuestRecoverCallback callback) {
        String url = ApiUrls.getInstance().getTwitterLoginUrl();
        final String account = DeviceAccountProvider.getAccount(activity);
        Map<String, String> params = new HashMap<>();
        params.put("outhAccessToken", accessToken);
        params.put("outhAccessSecret", accessSecret);
        params.put("account", account);
        params.put("openType", OpenType.GUEST);
        HttpClient.getInstance().post(url, params, new ResponseListener() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                callback.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                int code = json.optInt("code", -1);
                String desc = json.optString("desc");
                if (code != 0 || json.optJSONObject("data") == null) {
                    callback.onFailure(code, desc);
                } else {
                    JSONObject datas = json.optJSONObject("data");
                    String userUidRsp = datas.optString("userUid");
                    // An empty userUid fails with the code, which is 0 here, and the server's
                    // desc.
                    if (userUidRsp != null && !"".equals(userUidRsp)) {
                        MAPIUser user = new MAPIUser();
                        user.setId(userUidRsp);
                        user.setAccount(account);
                        user.setOpenType(OpenType.GUEST);
                        PaymentStore.saveUser(activity, user);
                        callback.onSuccess();
                    } else {
                        callback.onFailure(code, desc);
                    }
                }
            }
        });
    }



    /**
     * Queries whether the logged-in account has a Twitter binding. The request is a GET with no
     * parameters, and the token alone identifies the user; without account and token the callback
     * gets 110112.
     */
    public void queryBindStatus(final Activity activity, final BindStatusCallback callback) {
        MAPIUser user = PaymentStore.loadUser(activity);
        if (user != null && user.getAccount() != null && user.getToken() != null) {
            String url = ApiUrls.getInstance().getBindStatusUrl();
            HttpClient.getInstance().get(url, null, user.getToken(), new ResponseListener() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    callback.onFailure(errorCode, errorMsg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("code", -1);
                    String desc = json.optString("desc");
                    if (code != 0 || json.optJSONObject("data") == null) {
                        callback.onFailure(code, desc);
                    } else {
                        JSONObject datas = json.optJSONObject("data");
                        // Absent fields fall back to 0 for isBind and an empty screen name, and
                        // the callback gets both values as they are.
                        int isBind = datas.optInt("isBind");
                        String screenNameRsp = datas.optString("screenName");
                        callback.onSuccess(isBind, screenNameRsp);
                    }
                }
            });
        } else {
            callback.onFailure(110112, activity.getString(R.string.bbg_tips_account_exception));
        }
    }


    /**
     * Fetches the account's existing inheritance code with a token-authenticated GET, whereas
     * requestInheritanceCode posts a password to create one. Account and token are both required,
     * else 110112 is reported with no request.
     */
    public void fetchInheritanceCode(final Activity activity, final InheritanceCodeCallback callback) {
        MAPIUser user = PaymentStore.loadUser(activity);
        if (user != null && user.getAccount() != null && user.getToken() != null) {
            String url = ApiUrls.getInstance().getInheritanceCodeUrl();
            HttpClient.getInstance().get(url, null, user.getToken(), new ResponseListener() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    callback.onFailure(errorCode, errorMsg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("code", -1);
                    String desc = json.optString("desc");
                    // A failing code or a missing data object goes to onFailure with the server's
                    // code and desc.
                    if (code != 0 || json.optJSONObject("data") == null) {
                        callback.onFailure(code, desc);
                    } else {
                        JSONObject datas = json.optJSONObject("data");
                        // The code is passed on as read; an absent field gives an empty string to
                        // onSuccess.
                        String inheritanceCodeRsp = datas.optString("inheritanceCode");
                        callback.onSuccess(inheritanceCodeRsp);
                    }
                }
            });
        } else {
            callback.onFailure(110112, activity.getString(R.string.bbg_tips_account_exception));
        }
    }
}
