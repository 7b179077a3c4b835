/*
 * Bind result listener: nothing on success, a code and message on failure.
 */
package com.draviza.sdk.callback;

public interface BindCallback {
    void onSuccess();

    void onFailure(int errorCode, String errorMsg);
}
