/*
 * Wraps a billing response code with a readable message. Callers test isSuccess or isFailure
 * instead of comparing codes, and toString gives the message for logs.
 */
package com.draviza.sdk.pay.google;

/**
 * The outcome of a billing operation: a response code (0 for success, the store's own codes, or
 * the helper's negative ones) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is added to the end of the message, so new IabResult(7, "Item already owned")
        // gives "Item already owned (response: 7)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
