/*
 * Mutable user record that ApiClient.parseUser fills from the server's user JSON; absent strings
 * become empty and isCreate becomes 0.
 */
package com.draviza.sdk.api.model;

public class MAPIUser {
    private String id;
    private String account;
    private String token;
    private String openType;
    private int isCreate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * ApiClient treats a null token the same as having no stored user and sends no request.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public int getIsCreate() {
        return isCreate;
    }

    public void setIsCreate(int isCreate) {
        this.isCreate = isCreate;
    }
}
