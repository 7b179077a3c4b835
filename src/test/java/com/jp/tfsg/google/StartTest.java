package com.jp.tfsg.google;

import static com.jp.tfsg.google.Host.unitySaw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchingTheGameInitsTheSdkAndUnityGetsItsCallback() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitUntil(() -> unitySaw("{\"callbackType\":\"JapanInit\",\"code\":0,\"msg\":\"oninit success\"}"));
        assertTrue(RuntimeEnvironment.getApplication() instanceof JapanGameApplication);
        ViewGroup content = game.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);

        SDKEventReceiver receiver = JapanGameSDK.sdkEventReceiver;
        game.destroy();
        ShadowLog.clear();
        EventPublisher.instance().publish(1);
        Host.idle();
        assertFalse(unitySaw("JapanInit"));
        JapanGameSDK.sdkEventReceiver = receiver;
    }
}
