/*
 * Gives Java code the activity that UnityPlayer records as current.
 */
package com.evdetix.fblx.common;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Utils {

    /**
     * The activity Unity runs in.
     */
    public static Activity GetActivity() {
        return UnityPlayer.currentActivity;
    }
}
