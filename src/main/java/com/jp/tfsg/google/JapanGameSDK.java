/*
 * Static bridge between Unity game code and DraviZaSdk. sdkInint stores the activity in
 * curActivity, initialises the SDK and registers sdkEventReceiver; every later call hands that
 * stored activity to the SDK. Each public call is posted to the UI thread of Utils.GetActivity(),
 * packs its arguments into SDKParams and invokes one SDK feature, printing an
 * ActivityNullPointerException instead of throwing. SDK events come back through the receiver,
 * which forwards some to Unity via Unity3DCallback and only logs others.
 */
package com.jp.tfsg.google;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.evdetix.fblx.common.Utils;

import java.io.FileNotFoundException;

public class JapanGameSDK {
	/**
	 * Every SDK call in this class passes this field, so it is null until sdkInint has run.
	 */
	private static Activity curActivity;////////在SdkInit里面实例化/////////
	private static final String TAG = "JaPanGameSDK";

	public static void JapanSDKInit() {
	}

	/**
	 * Stores the activity, then initialises DraviZaSdk. An ActivityNullPointerException is only
	 * printed, and the receiver is registered even if init threw. The receiver that an activity's
	 * onDestroy cleared is put back first, so a recreated activity registers it again.
	 */
	public static void sdkInint(Activity activity) {
		sdkEventReceiver = RECEIVER;
		try {
			curActivity = activity;
			DraviZaSdk.defaultSdk().initSdk(activity, null);
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
		}
		// 注册sdk事件监听器
		DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
	}

	public static void JapanLogin() {
		// The Runnable is posted to the activity from Utils, while the SDK gets curActivity; the
		// two are separate references.
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"JaPanLogin");
				try {
					DraviZaSdk.defaultSdk().login(curActivity, null);
				} catch (ActivityNullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * pay_way and callback_info are fixed values, and only the caller's role, zone, product and
	 * order ids vary.
	 */
	public static void JapanChongZhi(final String roleId, final String roleName, final String roleLv, final String zoneId,
									 final String zoneName, final String productId, final String cporderId) {
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"JapanChongZhi");
				try {
					SDKParams extData = new SDKParams();

					extData.put("role_id", roleId); // 游戏角色ID
					extData.put("role_name", roleName); // 游戏角色名称
					extData.put("role_level", roleLv); // 游戏当前角色等级
					extData.put("zone_id", zoneId); // 当前角色所在区服ID
					extData.put("zone_name", zoneName); // 当前角色所在区服名称
					extData.put("pay_way", "google");
					extData.put("product_id", productId); // 商品ID，Google
					extData.put("cp_order_id", cporderId);
					extData.put("callback_info", "callback"); // 临时自定义字符串
					DraviZaSdk.defaultSdk().pay(curActivity, extData);
				} catch (ActivityNullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void submitRoleData(final String roleId, final String roleName, final String roleLv, final String zoneId,
									  final String zoneName) {
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"submitRoleData");
				try {
					SDKParams gameRole = new SDKParams();
					gameRole.put("role_id", roleId);
					gameRole.put("role_name", roleName);
					gameRole.put("role_level", roleLv);
					gameRole.put("zone_id", zoneId);
					gameRole.put("zone_name", zoneName);
					DraviZaSdk.defaultSdk().submitRoleData(curActivity, gameRole);
				} catch (ActivityNullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Unlike submitRoleData, no zone_id is sent here, only zone_name.
	 */
	public static void custComplaint(final String roleId, final String roleName, final String roleLv, final String zoneName) {
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"custComplaint");
				try {
					SDKParams gameRole = new SDKParams();
					gameRole.put("role_id", roleId);
					gameRole.put("role_name", roleName);
					gameRole.put("role_level", roleLv);
					gameRole.put("zone_name", zoneName);
					DraviZaSdk.defaultSdk().openCustomserService(curActivity, gameRole);
				} catch (ActivityNullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * This and the next two calls pass null parameters and have no catch block.
	 */
	public static void LeadBound() {
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"LeadBound");
				DraviZaSdk.defaultSdk().obtainTwitterBindingStatus(curActivity, null);
			}
		});
	}

	public static void LeadPassword() {
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"LeadPassword");
				DraviZaSdk.defaultSdk().inheritancesAccount(curActivity, null);
			}
		});
	}

	public static void LeadTwiiter() {
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"LeadTwiiter");
				DraviZaSdk.defaultSdk().inheritancesTwitter(curActivity, null);
			}
		});
	}

	public static void ShareTwitter(final String shareTitle, final String shareContent) {
		Utils.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SDKParams sdkParams = new SDKParams();
				sdkParams.put("social_action", "action_twitter_share");
				// The share link and the quote below are fixed strings, so shareTitle and
				// shareContent are not put into the params.
				sdkParams.put("twitter_share_content_url", "https://github.com/twitter/twitter-kit-android/wiki/Compose-Tweets");
				try {
					// The image is read from a fixed path under external storage and attached to the
					// tweet. A missing file is only printed, and sharing still goes ahead.
					String filepath = Environment.getExternalStorageDirectory() + "/Download/ic_launcher.png";
					// insertImage copies the file into the media store and returns its content URI
					// as a string, which is what the SDK receives.
					sdkParams.put("twitter_share_pic", MediaStore.Images.Media.insertImage(Utils.GetActivity().getContentResolver(), filepath, "share",
							"twitter"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				sdkParams.put("twitter_share_quote", "click this to twitter two");
				try {
					DraviZaSdk.defaultSdk().share(curActivity, sdkParams);
				} catch (ActivityNullPointerException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 注册监听
	 */
	public static SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
		@Subscribe(event = 1)
		void onSdkInitSuccess() {
			Unity3DCallback.doInitSDKCallback(Unity3DCallback.SUCCESS, "oninit success");
		}

		@Subscribe(event = 2)
		void onSdkInitFailed(String result) {
			Log.e("init----->", "初始化失败" + result);
		}

		@Subscribe(event = 4)
		void onSdkLoginSuccess(String result) {
			Unity3DCallback.doLoginCallback(Unity3DCallback.SUCCESS, result);
			Log.e("init----->", "登陆成功");
		}

		@Subscribe(event = 5)
		void onSdkLoginFailed(String result) {
			Log.e("Login---->", "游戏登录失败" + result);
		}

		@Subscribe(event = 7)
		void onSdkPaySuccess(ResultModel result) {
			// The message is "oninit success_" followed by the ResultModel's string form.
			Unity3DCallback.doPayCallback(Unity3DCallback.SUCCESS, "oninit success" + "_" + result);
			Log.e("init----->", "充值成功");
		}

		@Subscribe(event = 8)
		void onSdkPayUserExit() {
			// Unity receives a cancel as a failed pay callback.
			Unity3DCallback.doPayCallback(Unity3DCallback.FAIL, "oninit paycancle");
			Log.e("init----->", "充值取消");
		}

		@Subscribe(event = 9)
		void onSdkPayFail(ResultModel result) {
			Log.e("Chongzi---->", "支付失败" + result);
		}

		@Subscribe(event = 44)
		void onTwitterShareSuccess() {
			Unity3DCallback.doPayCallback(Unity3DCallback.FAIL, "oninit success");
		}

		@Subscribe(event = 45)
		void onTwitterShareFail(String result) {
			Unity3DCallback.doLoginCallback(Unity3DCallback.FAIL, "oninit fail");
		}
	};
	/**
	 * Static fields initialise in declaration order, so this copies the receiver after it is
	 * built; declared above sdkEventReceiver it would capture null.
	 */
	private static final SDKEventReceiver RECEIVER = sdkEventReceiver;
}
