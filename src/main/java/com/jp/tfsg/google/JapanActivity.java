/*
 * Abstract Unity activity that starts the SDK bridge on create and, on destroy, unregisters the
 * shared event receiver and nulls the static field.
 */
package com.jp.tfsg.google;

import android.os.Bundle;

import com.draviza.sdk.DraviZaSdk;
import com.evdetix.fblx.UnityPlayerActivity;

public abstract class JapanActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JapanGameSDK.sdkInint(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(JapanGameSDK.sdkEventReceiver);
		JapanGameSDK.sdkEventReceiver = null;
	}
}
