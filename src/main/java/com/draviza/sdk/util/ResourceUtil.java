/*
 * Finds a string resource in the app's own package by its name at run time, for names not known
 * when the code is compiled.
 */
package com.draviza.sdk.util;

import android.content.Context;

public class ResourceUtil {

    /**
     * The id of the app's string resource with that name, or 0 when there is none.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
