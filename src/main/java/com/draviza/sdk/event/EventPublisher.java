/*
 * register and unregister maintain the receiver list, and publish defers delivery to one
 * main-thread task per event. That task reflects over each receiver's methods. A failing method is
 * logged, and the rest still run.
 */
package com.draviza.sdk.event;

import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.log.Logger;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published event, on the main thread, to every @Subscribe method of the registered
 * receivers that names its number. A method takes as many of the arguments as it has parameters.
 */
public class EventPublisher {
    private static final EventPublisher INSTANCE = new EventPublisher();
    /**
     * Copy-on-write, so the delivery loop walks a snapshot while register or unregister run on
     * other threads.
     */
    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static EventPublisher instance() {
        return INSTANCE;
    }

    public void register(SDKEventReceiver receiver) {
        // Null and duplicate receivers are ignored, so a receiver gets each event once however
        // often it registers.
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregister(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Never delivers inline, even when called on the main thread.
     */
    public void publish(final int event, final Object... args) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : receivers) {
                    deliver(receiver, event, args);
                }
            }
        });
    }

    private void deliver(SDKEventReceiver receiver, int event, Object[] args) {
        // getDeclaredMethods covers only the receiver's own class, so @Subscribe methods inherited
        // from a superclass are not called.
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null || subscribe.event() != event) {
                continue;
            }
            try {
                method.setAccessible(true);
                // copyOf pads with null or cuts the arguments to the parameter count. publish(2,
                // a, b) calls a one-parameter method with (a) and a three-parameter one with (a,
                // b, null).
                method.invoke(receiver, Arrays.copyOf(args, method.getParameterTypes().length));
            } catch (Exception e) {
                Logger.log("event " + event + " not delivered to " + method.getName() + ": " + e);
            }
        }
    }
}
