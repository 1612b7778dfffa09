/*
 * Reports the outcome of a delete-snapnews request to a Callbacks.ResultCallback: a nonzero
 * transport code is logged and forwarded as the failure code, otherwise the JSON body's "code"
 * picks onSuccess(null) or onFailed.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class DeleteSnapNewsCallback implements JoyCommClient.ResponseListener {
    final JoyCommClient2 client;
    final Callbacks.ResultCallback callback;

    DeleteSnapNewsCallback(JoyCommClient2 client_, Callbacks.ResultCallback callback_) {
        client = client_;
        callback = callback_;
    }

    @Override
    public void onResponse(String s, int code, String errorMsg) {
        // The body is only parsed when the transport code is 0; the error is logged even when no
        // callback is set.
        if (code != 0) {
            LogUtil.e("JoyCommClient", "delete snapnews failed : code = " + code + ", errorMsg = " + errorMsg);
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
            // Characters 4 and 5 of "code" decide the result, e.g. "ABCD00" gives "00", which
            // counts as success.
            String     subCodeStr     = codeStr.substring(4, 6);
            if (subCodeStr.equals("00")) {
                callback.onSuccess(null);
            } else {
                String mesage = headerObj.getString("message");
                callback.onFailed(subCodeStr, mesage);
            }
        } catch (JSONException e) {
            // A malformed JSON body is reported as failure "-1" with the parser's message.
            callback.onFailed("-1", e.getMessage());
        }
    }
}
