/*
 * ApiClient.verifyPay answers here; the success orderNum may be null without response data.
 */
package com.draviza.sdk.common.callback;

public interface VerifyPayCallback {
    void VerifyPaySuccess(String orderNum);

    void VerifyPayFail(int errCode, String errMessage);
}
