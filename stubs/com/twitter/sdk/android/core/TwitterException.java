package com.twitter.sdk.android.core;

/** Stand-in for the Twitter Kit for Android, which no registry here serves: only what MAPITwitterActivity calls. */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
