/*
 * Handles the server's reply to clearing recent news and calls onSuccess or onFailed on the
 * callback. A transport error, an error sub-code in the reply, and unparsable JSON each become one
 * onFailed call.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

/**
 * Maps the reply to clearing all recent news onto the callback. Success carries null.
 */
class ClearRecentNewsResponse implements JoyCommClient.ResponseListener {

    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    ClearRecentNewsResponse(JoyCommClient2 client, Callbacks.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        // A non-zero code reports the HTTP-level result, and the callback receives it as a string.
        if (code != 0) {
            LogUtil.e("JoyCommClient", "clear recentnews failed : code = " + code + ", errorMsg = " + errorMsg);
            if (callback != null)
                callback.onFailed(code + "", errorMsg);
        } else {
            try {
                JSONObject json = JSONObject.parseObject(response);
                // The sub-code is taken from characters 4 and 5 of the reply's code, so "100200"
                // gives "00", which means success.
                String strCode = json.getString("code").substring(4, 6);
                if (strCode.equals("00")) {
                    if (callback != null)
                        callback.onSuccess(null);
                } else {
                    String errorMessage = json.getString("message");
                    if (callback != null)
                        callback.onFailed(strCode, errorMessage);
                }
            } catch (JSONException e) {
                // A body that does not parse as JSON is reported with the code "-1".
                if (callback != null)
                    callback.onFailed("-1", e.getMessage());
            }
        }
    }
}
