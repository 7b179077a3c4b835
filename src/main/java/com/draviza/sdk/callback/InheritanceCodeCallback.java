/*
 * Inheritance-code listener: success gives the code, failure a code and message.
 */
package com.draviza.sdk.callback;

public interface InheritanceCodeCallback {
    void onSuccess(String inheritanceCode);

    void onFailure(int errorCode, String errorMsg);
}
