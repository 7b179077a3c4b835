/*
 * Returns fixed platform and region codes from two static methods that take no input and share no
 * state, so they can be called in any order; each logs a debug line before and after choosing its
 * value.
 */
package com.evdetix.fblx;

import android.util.Log;

/*
 * 和平台相关的处理
 * */
public class GetPlatformTypeHandler {

    public static int getPlatformType()
    {
        final int PLATFORM_TYPE_COMPANY_DEFAULT = 74;

        final String TAG = "JNI_GET_PLATFORM_TYPE";
        Log.d(TAG, "getPlatformType calling...");

        // Nothing replaces this default, so every call returns 74.
        int platformType = PLATFORM_TYPE_COMPANY_DEFAULT;

        Log.d(TAG, "getPlatformType=" + platformType);
        return platformType;
    }

    public static int getRegionID()
    {
        final int PLATFORM_REGION_TYPE_CHINA = 1;

        final String TAG = "JNI_GET_REGION_ID";
        Log.d(TAG, "getRegionID calling...");

        // Likewise fixed: every call returns 1.
        int regionID = PLATFORM_REGION_TYPE_CHINA;

        Log.d(TAG, "getRegionID=" + regionID);
        return regionID;
    }
}
