package com.twitter.sdk.android.core;

/** Stand-in for the Twitter Kit for Android, which no registry here serves: only what MAPITwitterActivity calls. */
public abstract class Callback<T> {
    /**
     * Unlike Twitter Kit's Callback, this one doesn't implement Retrofit's Callback.
     */
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
