/*
 * Robolectric tests for start-up. Launching MainActivity, or a JapanActivity subclass, must
 * initialise the SDK and send JapanInit to Unity, and a destroyed activity must stop passing SDK
 * events on. GameActivity and Toasts only give the tests a concrete JapanActivity and a
 * ToastFragment whose toast methods they can call.
 */
package com.jp.tfsg.google;

import static com.jp.tfsg.google.Host.unitySaw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Toast;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.common.ToastFragment;

import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    public static class GameActivity extends JapanActivity {
    }

    public static class Toasts extends ToastFragment {
        void show() {
            showShortToast("short");
            showLongToast("long");
        }
    }

    @Test
    public void launchingTheGameInitsTheSdkAndUnityGetsItsCallback() throws Exception {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // The full JSON of the init callback is expected, with code 0.
        Host.waitUntil(() -> unitySaw("{\"callbackType\":\"JapanInit\",\"code\":0,\"msg\":\"oninit success\"}"));
        // The application class is the one the manifest declares, and the content view's first
        // child is the UnityPlayer.
        assertTrue(RuntimeEnvironment.getApplication() instanceof JapanGameApplication);
        ViewGroup content = game.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);

        game.destroy();
        // The log is cleared so that the launch's own JapanInit line doesn't count. With no line
        // after publishing event 1, the receiver must have been unregistered in onDestroy.
        ShadowLog.clear();
        EventPublisher.instance().publish(1);
        Host.idle();
        assertFalse(unitySaw("JapanInit"));

        // Either activity, created again after the other's onDestroy, registers the receiver again.
        ActivityController<GameActivity> japan = Robolectric.buildActivity(GameActivity.class).setup();
        Host.waitUntil(() -> unitySaw("JapanInit"));
        japan.destroy();
        ShadowLog.clear();
        // The log was cleared after GameActivity's destroy, so this JapanInit can only come from
        // the new MainActivity's registration.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitUntil(() -> unitySaw("JapanInit"));
        // login with a null activity is expected to throw ActivityNullPointerException before it
        // does anything else.
        assertThrows(ActivityNullPointerException.class, () -> DraviZaSdk.defaultSdk().login(null, null));
    }

    @Test
    public void aToastFragmentShowsShortAndLongToasts() throws Exception {
        Host.launch();
        new Toasts().show();
        // Shown toasts are listed in the order shown, so index 0 is the short one and index 1 the
        // long one.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertTrue(ShadowToast.showedToast("short") && ShadowToast.showedToast("long"));
        assertEquals(Toast.LENGTH_SHORT + " " + Toast.LENGTH_LONG, toasts.get(0).getDuration() + " " + toasts.get(1).getDuration());
    }
}
