/*
 * Builds each server URL by appending a fixed path to a base string read through the stored
 * context, and reads the device id.
 */
package com.draviza.sdk.api;

import android.provider.Settings;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkContext;

/**
 * The SDK server's addresses, under the base address of the string setting draviza_api_base_url.
 */
public class ApiUrls {
    private static final ApiUrls INSTANCE = new ApiUrls();

    public static ApiUrls getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the base string on every call, so initSdk must have set SdkContext first. The path is
     * appended as is, so the base has to end with a slash.
     */
    private String url(String path) {
        return SdkContext.getContext().getString(R.string.draviza_api_base_url) + path;
    }

    public String getLoginUrl() {
        return url("users/login");
    }

    public String getTwitterLoginUrl() {
        return url("users/twitter/login");
    }

    public String getTwitterBindUrl() {
        return url("users/twitter");
    }

    public String getBindStatusUrl() {
        return url("users/twitter/status");
    }

    public String getCreateInheritanceUrl() {
        return url("users/inheritances");
    }

    public String getInheritanceCodeUrl() {
        return url("users/inheritances/code");
    }

    public String getInheritanceLoginUrl() {
        return url("users/inheritances/login");
    }

    /**
     * The trailing slash lets ApiClient append an order number and "/payments" directly.
     */
    public String getOrdersUrl() {
        return url("orders/");
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }

    public static class DeviceInfo {
        /**
         * Reads Settings.Secure.ANDROID_ID fresh on every call.
         */
        public String getDeviceId() {
            return Settings.Secure.getString(SdkContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
