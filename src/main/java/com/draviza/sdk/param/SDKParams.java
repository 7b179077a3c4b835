/*
 * String map wrapper; its HashMap field keeps it serializable for the Intent extra.
 */
package com.draviza.sdk.param;

import java.io.Serializable;
import java.util.HashMap;

/**
 * String parameters of an SDK call; serializable so that they travel as the "sdk_params" extra.
 */
public class SDKParams implements Serializable {
    private final HashMap<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key, String defaultValue) {
        // A missing key and a key stored with null both return the default.
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
