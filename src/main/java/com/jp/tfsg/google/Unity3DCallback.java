/*
 * Sends SDK results to Unity as JSON strings. Each do*Callback picks a callback type and passes a
 * code (SUCCESS 0 or FAIL 1) and a message to callback, which builds the JSON and delivers it to
 * the "OnJapanCallback" method on the "MainControl" object.
 */
package com.jp.tfsg.google;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Unity3DCallback {
	private static final String TAG = "Unity3DCallback";
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;

	public static final String CALLBACKTYPE_InitSDK = "JapanInit";

	public static final String CALLBACKTYPE_Login = "JapanLogin";

	public static final String CALLBACKTYPE_Pay = "JapanCongzi";

	public static void unity3dSendMessage(String msg) {
		Log.d(TAG, "send message to Unity3D, message data=" + msg.toString());
		UnityPlayer.UnitySendMessage("MainControl", "OnJapanCallback", msg);
	}

	/**
	 * For example, doPayCallback(FAIL, "x") sends
	 * {"callbackType":"JapanCongzi","code":1,"msg":"x"}. Any Throwable, including one from
	 * UnitySendMessage, is logged and not rethrown.
	 */
	public static void callback(String type, int code, String message) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("callbackType", type);
			jo.put("code", code);
			jo.put("msg", message);
			unity3dSendMessage(jo.toString());
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static void doInitSDKCallback(int code, String message) {
		callback(CALLBACKTYPE_InitSDK, code, message);
	}

	public static void doLoginCallback(int code, String message) {
		callback(CALLBACKTYPE_Login, code, message);

	}

	public static void doPayCallback(int code, String message) {
		callback(CALLBACKTYPE_Pay, code, message);
	}
}
