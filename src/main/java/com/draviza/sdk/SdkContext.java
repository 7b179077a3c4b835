/*
 * Holds the application context that initSdk sets; it is null before that call.
 */
package com.draviza.sdk;

import android.content.Context;

/**
 * The application context that DraviZaSdk.initSdk keeps for the SDK's own use.
 */
public class SdkContext {
    static Context context;

    public static Context getContext() {
        return context;
    }
}
