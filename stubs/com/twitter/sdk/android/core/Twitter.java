package com.twitter.sdk.android.core;

import android.util.Log;

/** Stand-in for the Twitter Kit for Android, which no registry here serves: only what MAPITwitterActivity calls. */
public class Twitter {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    public static class Logger {
        public void e(String tag, String message) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
