/*
 * Handles the reply to a send-snapnews request: transport errors are logged and forwarded, and
 * otherwise the JSON body's sub-code chooses between returning the integer "cid" from "data", a
 * fixed message for sub-code "11", or the server's own message.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class SendSnapNewsCallback implements JoyCommClient.ResponseListener {
    final JoyCommClient2 client;
    final Callbacks.ResultCallback callback;

    SendSnapNewsCallback(JoyCommClient2 client_, Callbacks.ResultCallback callback_) {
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
                JSONObject dataObj = json.getJSONObject("data");
                // getInteger yields an Integer, so onSuccess receives a boxed number rather than a
                // string.
                callback.onSuccess(dataObj.getInteger("cid"));
            } else if (subCodeStr.equals("11")) {
                callback.onFailed("11", "新鲜事已被删除");
            } else {
                String mesage = headerObj.getString("message");
                callback.onFailed(subCodeStr, mesage);
            }
        } catch (JSONException e) {
            // Parse errors use code "-1".
            callback.onFailed("-1", e.getMessage());
        }
    }
}
