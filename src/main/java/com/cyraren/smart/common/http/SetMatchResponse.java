/*
 * Turns the reply to a set-match request into a ResultCallback outcome. A nonzero transport code
 * is logged and reported as a failure. Otherwise, when a callback exists, the JSON body's result
 * code is checked. "00" hands back the boolean given at construction, and any other code forwards
 * the server's "message" with that code.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class SetMatchResponse implements JoyCommClient.ResponseListener{

    /**
     * Passed unchanged to onSuccess, so one callback can tell apart replies to requests built with
     * true and with false.
     */
    final boolean successValue;
    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    SetMatchResponse(JoyCommClient2 client, Callbacks.ResultCallback callback, boolean successValue){
        this.client = client;
        this.callback = callback;
        this.successValue = successValue;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if(code != 0){
            LogUtil.e("JoyCommClient", "set match failed : code = " + code + ", errorMsg = " + errorMsg);
            if(callback!=null)
                callback.onFailed(code+"", errorMsg);
        }else{
            // Wrapping the work in this null check has the same effect as an early return: with no
            // callback, the body is never parsed.
            if(callback!=null){
                try{
                    JSONObject json = JSONObject.parseObject(response);
                    // the result code sits at characters 4-6 of the "code" field
                    String strCode = json.getString("code").substring(4,6);
                    if(strCode.equals("00")){
                        callback.onSuccess(successValue);
                    } else {
                        String errorMessage = json.getString("message");
                        callback.onFailed(strCode, errorMessage );
                    }
                }catch (JSONException e){
                    // A malformed body is reported with code "-1" and the parser's message.
                    callback.onFailed("-1", e.getMessage());
                }
            }
        }
    }
}
