/*
 * Turns the reply to a user-info update into a ResultCallback outcome. A nonzero transport code is
 * logged and passed on as a string. Otherwise the JSON body's two-character result code is
 * checked: "00" calls onSuccess with null, and any other code goes to onFailed with the server's
 * "message".
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class UpdateUserInfoResponse implements JoyCommClient.ResponseListener{

    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    UpdateUserInfoResponse(JoyCommClient2 client, Callbacks.ResultCallback callback){
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if(code != 0){
            LogUtil.e("JoyCommClient", "update userinfo to joyserver failed : code = " + code + ", errorMsg = " + errorMsg);
            if(callback!=null)
                callback.onFailed(code+"", errorMsg);
        }else{
            // With no callback, the body is not parsed and nothing is logged for the zero-code
            // path.
            if(callback==null)
                return;
            try{
                JSONObject json = JSONObject.parseObject(response);
                String strCode = json.getString("code").substring(4,6);
                if(strCode.equals("00")){
                    callback.onSuccess(null);
                } else {
                    String errorMessage = json.getString("message");
                    callback.onFailed(strCode, errorMessage);
                }
            }catch (JSONException e){
                // A parse failure is reported as code "-1" with the parser's message.
                callback.onFailed("-1", e.getMessage());
            }
        }
    }
}
