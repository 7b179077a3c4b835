/*
 * Static wrappers over android.util.Log with the tag DraviZaSdk: log writes at info level, d and
 * debug both at debug level.
 */
package com.draviza.sdk.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "DraviZaSdk";

    public static void log(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(Object message) {
        Log.d(TAG, String.valueOf(message));
    }
}
