/*
 * Bind-status listener: success gives isBind and screenName, failure a code and message.
 */
package com.draviza.sdk.callback;

public interface BindStatusCallback {
    void onSuccess(int isBind, String screenName);

    void onFailure(int errorCode, String errorMsg);
}
