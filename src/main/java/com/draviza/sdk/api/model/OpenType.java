/*
 * String constants only; the private constructor keeps the class from being instantiated.
 */
package com.draviza.sdk.api.model;

/**
 * The account types sent to the server as "openType".
 */
public final class OpenType {
    public static final String GUEST = "guest";
    public static final String DMM = "dmm";
    public static final String TWITTER = "twitter";

    private OpenType() {
    }
}
