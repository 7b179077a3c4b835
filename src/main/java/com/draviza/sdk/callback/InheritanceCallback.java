/*
 * Inheritance listener: success gives the code string, failure a code and message.
 */
package com.draviza.sdk.callback;

public interface InheritanceCallback {
    void onSuccess(String inheritanceCode);

    void onFailure(int errorCode, String errorMsg);
}
