/*
 * ApiClient.createOrder answers here: the server's orderNum, or a code and message.
 */
package com.draviza.sdk.common.callback;

public interface CreateOrderCallback {
    void CreateOrderSuccess(String orderNum);

    void CreateOrderFail(int errCode, String errMessage);
}
