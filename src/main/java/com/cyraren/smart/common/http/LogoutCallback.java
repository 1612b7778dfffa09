/*
 * Turns the reply to a logout request into a Callbacks.ResultCallback call with the same flow as
 * the other response listeners here: transport failures are logged and forwarded, then the body's
 * two-character sub-code chooses success or failure.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class LogoutCallback implements JoyCommClient.ResponseListener {
    final JoyCommClient2 client;
    final Callbacks.ResultCallback callback;

    LogoutCallback(JoyCommClient2 client_, Callbacks.ResultCallback callback_) {
        client = client_;
        callback = callback_;
    }

    @Override
    public void onResponse(String s, int code, String errMsg) {
        if (code != 0) {
            LogUtil.e("JoyCommClient", "logout failed : code = " + code + ", errorMsg = " + errMsg);
            if (callback != null)
                callback.onFailed(code + "", errMsg);
            return;
        }

        // A missing callback ends handling here, so a successful reply is neither parsed nor
        // logged.
        if (callback == null)
            return;

        try {
            JSONObject json           = JSONObject.parseObject(s);
            // headerObj is the parsed object itself, so "code" and "message" are top-level fields
            // of the body.
            JSONObject headerObj      = json;
            String     codeStr        = headerObj.getString("code");
            String     subCodeStr     = codeStr.substring(4, 6);
            if (subCodeStr.equals("00")) {
                callback.onSuccess(null);
            } else {
                String mesage = headerObj.getString("message");
                callback.onFailed(subCodeStr, mesage);
            }
        } catch (JSONException e) {
            // Parser errors become failure code "-1".
            callback.onFailed("-1", e.getMessage());
        }
    }
}
