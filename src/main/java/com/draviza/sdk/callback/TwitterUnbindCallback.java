/*
 * Unbind listener: nothing on success, an error code and message on failure.
 */
package com.draviza.sdk.callback;

public interface TwitterUnbindCallback {
    void onSuccess();

    void onFailure(int errorCode, String errorMsg);
}
