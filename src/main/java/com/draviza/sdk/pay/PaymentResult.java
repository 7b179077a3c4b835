/*
 * Mutable record of a purchase's payment data. ApiClient.keepPending fills it from a failed
 * verification request and hands it to PaymentStore, which keeps it for a later report. Every
 * field is a string and may be null.
 */
package com.draviza.sdk.pay;

/**
 * A purchase whose verification is still to be reported to the server.
 */
public class PaymentResult {
    /**
     * Copied from the request's orderNum parameter, not from the order number verifyPay was called
     * with.
     */
    private String orderNum;
    private String payResult;
    private String payToken;
    private String signature;
    private String channelOrderNum;
    /**
     * keepPending sets neither purchaseDate nor protocolVersion, so the results it stores keep
     * both null.
     */
    private String purchaseDate;
    private String protocolVersion;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getChannelOrderNum() {
        return channelOrderNum;
    }

    public void setChannelOrderNum(String channelOrderNum) {
        this.channelOrderNum = channelOrderNum;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
