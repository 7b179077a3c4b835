package com.twitter.sdk.android.core;

/** Stand-in for the Twitter Kit for Android, which no registry here serves: only what MAPITwitterActivity calls. */
public class Result<T> {
    /**
     * Twitter Kit's Result also carries the Retrofit response; this one has only data.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
