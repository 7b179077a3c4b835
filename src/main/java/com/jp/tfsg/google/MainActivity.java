/*
 * Concrete Unity activity that starts the SDK bridge on create and, on destroy, unregisters the
 * shared event receiver and nulls the static field.
 */
package com.jp.tfsg.google;

import android.os.Bundle;

import com.draviza.sdk.DraviZaSdk;
import com.evdetix.fblx.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JapanGameSDK.sdkInint(MainActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//退出游戏注销sdk事件监听器
		DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(JapanGameSDK.sdkEventReceiver);
		// 清理内存
		JapanGameSDK.sdkEventReceiver = null;
	}
}
