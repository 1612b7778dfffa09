/*
 * Maps the reply to a mark-snapnews request onto a Callbacks.ResultCallback: transport errors are
 * logged and forwarded, and a parsed body signals success only when its sub-code is "00".
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class MarkSnapNewsCallback implements JoyCommClient.ResponseListener {
    final JoyCommClient2 client;
    final Callbacks.ResultCallback callback;

    MarkSnapNewsCallback(JoyCommClient2 client_, Callbacks.ResultCallback callback_) {
        client = client_;
        callback = callback_;
    }

    @Override
    public void onResponse(String s, int code, String errorMsg) {
        // Checking the transport code first means the body of a failed request is never parsed.
        if (code != 0) {
            LogUtil.e("JoyCommClient", "mark snapnews failed : code = " + code + ", errorMsg = " + errorMsg);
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
            // For a "code" of "ABCD05" the sub-code is "05", so onFailed("05", message) is called.
            String     subCodeStr     = codeStr.substring(4, 6);
            if (subCodeStr.equals("00")) {
                callback.onSuccess(null);
            } else {
                String mesage = headerObj.getString("message");
                callback.onFailed(subCodeStr, mesage);
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; its message becomes the failure text under code
            // "-1".
            callback.onFailed("-1", e.getMessage());
        }
    }
}
