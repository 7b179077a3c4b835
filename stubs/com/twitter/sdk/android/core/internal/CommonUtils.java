package com.twitter.sdk.android.core.internal;

import android.util.Log;

/** Stand-in for the Twitter Kit for Android, which no registry here serves: only what MAPITwitterActivity calls. */
public class CommonUtils {
    /**
     * This only logs, while Twitter Kit's throws IllegalStateException instead when in debug mode.
     */
    public static void logOrThrowIllegalStateException(String tag, String message) {
        Log.e(tag, message);
    }
}
