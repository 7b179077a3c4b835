/*
 * Redeem listener: nothing on success, an error code and message on failure.
 */
package com.draviza.sdk.callback;

public interface InheritanceRedeemCallback {
    void onSuccess();

    void onFailure(int errorCode, String errorMsg);
}
