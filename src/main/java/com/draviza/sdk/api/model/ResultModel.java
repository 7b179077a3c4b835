/*
 * Write-only holder: its fields are set through setters and read back only by toString.
 */
package com.draviza.sdk.api.model;

/**
 * The outcome of a payment, as the pay events carry it.
 */
public class ResultModel {
    private int statusCode;
    private String msg;
    private Object data;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // A fresh instance prints as ResultModel{statusCode=0, msg=null, data=null}.
        return "ResultModel{statusCode=" + statusCode + ", msg=" + msg + ", data=" + data + "}";
    }
}
