/*
 * HttpClient calls exactly one method per request, always on the main thread.
 */
package com.draviza.sdk.lib.network.listener;

import org.json.JSONObject;

public interface ResponseListener {
    void onFailure(int errorCode, String errorMsg);

    void onSuccess(JSONObject json);
}
