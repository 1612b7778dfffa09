/*
 * Handles the reply to a send-news request: after the transport and callback checks it parses the
 * JSON body and, on sub-code "00", passes the "nid" string of the "data" object to onSuccess,
 * while other sub-codes and parse errors go to onFailed.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class SendNewsCallback implements JoyCommClient.ResponseListener {
    final JoyCommClient2 client;
    final Callbacks.ResultCallback callback;

    SendNewsCallback(JoyCommClient2 client_, Callbacks.ResultCallback callback_) {
        client = client_;
        callback = callback_;
    }

    @Override
    public void onResponse(String s, int code, String errorMsg) {
        if (code != 0) {
            LogUtil.e("JoyCommClient", "send snapnews failed : code = " + code + ", errorMsg = " + errorMsg);
            if (callback != null)
                callback.onFailed(code + "", errorMsg);
            return;
        }

        if (callback == null)
            return;

        try {
            JSONObject json           = JSONObject.parseObject(s);
            JSONObject headerObj      = json;
            String     codeStr        = headerObj.getString("code");
            String     subCodeStr     = codeStr.substring(4, 6);
            if (subCodeStr.equals("00")) {
                // Success needs a "data" object; its "nid" is handed over as a String, unlike the
                // null passed by the other news callbacks.
                JSONObject dataObj = json.getJSONObject("data");
                callback.onSuccess(dataObj.getString("nid"));
            } else {
                // Failure passes the sub-code with the top-level "message".
                String mesage = headerObj.getString("message");
                callback.onFailed(subCodeStr, mesage);
            }
        } catch (JSONException e) {
            callback.onFailed("-1", e.getMessage());
        }
    }
}
