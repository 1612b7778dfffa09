/*
 * Hands the "data" object of a snap news reply to the callback. One server code gets special
 * treatment: "11" fails with a fixed local message instead of the server's. Every other non-"00"
 * code fails with the server's "message", and a parse error fails with "-1".
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

/**
 * Maps the reply to a snap news query onto the callback. Success carries the "data" object: the
 * message's "nid", "account", "content" and its "comments" array.
 */
class SnapNewsResponse implements JoyCommClient.ResponseListener {

    /**
     * May be null; failures are then only logged.
     */
    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    SnapNewsResponse(JoyCommClient2 client, Callbacks.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if (code != 0) {
            LogUtil.e("JoyCommClient", "query snapnews failed : code = " + code + ", errorMsg = " + errorMsg);
            if (callback != null)
                callback.onFailed(code + "", errorMsg);
        } else {
            if (callback == null)
                return;
            try {
                JSONObject json = JSONObject.parseObject(response);
                String strCode = json.getString("code").substring(4, 6);
                if (strCode.equals("00")) {
                    // fastjson yields null for an absent "data", so onSuccess can receive null
                    // here.
                    callback.onSuccess(json.getJSONObject("data"));
                } else if (strCode.equals("11")) {
                    // Code "11" gets a fixed local message instead of the server's "message"; the
                    // code string stays "11".
                    callback.onFailed("11", "新鲜事已被删除");
                } else {
                    String errorMessage = json.getString("message");
                    callback.onFailed(strCode, errorMessage);
                }
            } catch (JSONException e) {
                callback.onFailed("-1", e.getMessage());
            }
        }
    }
}
