package com.evdetix.fblx.common;

import android.app.Application;

/**
 * The game's Application; JapanGameApplication adds its tracking on top.
 */
public class GameApplication extends Application {
}
