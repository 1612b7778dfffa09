/*
 * Turns the reply to an education-info update into a ResultCallback outcome. A nonzero transport
 * code is logged and reported as a failure. Otherwise the JSON body is parsed and logged at debug
 * level, and its two-character result code decides between onSuccess with null for "00" and
 * onFailed with the server's "message" for any other code.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class UpdateEducationResponse implements JoyCommClient.ResponseListener{

    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    UpdateEducationResponse(JoyCommClient2 client, Callbacks.ResultCallback callback){
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if(code != 0){
            LogUtil.e("JoyCommClient", "update education info failed : code = " + code + ", errorMsg = " + errorMsg);
            if(callback!=null)
                callback.onFailed(code+"", errorMsg);
        }else{
            if(callback==null)
                return;
            try{
                JSONObject json = JSONObject.parseObject(response);
                String strCode = json.getString("code").substring(4,6);
                // Logging happens before the branch, so the whole parsed reply is logged for
                // success and failure alike.
                LogUtil.d("JoyCommClient", "update education result:" + json.toString());
                if(strCode.equals("00")){
                    callback.onSuccess(null);
                } else {
                    String errorMessage = json.getString("message");
                    callback.onFailed(strCode, errorMessage);
                }
            }catch (JSONException e){
                // The code "-1" stands for a body the JSON parser rejected, kept apart from
                // transport and server codes.
                callback.onFailed("-1", e.getMessage());
            }
        }
    }
}
