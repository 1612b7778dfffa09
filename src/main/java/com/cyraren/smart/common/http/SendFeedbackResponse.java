/*
 * Turns the reply to a feedback submission into a ResultCallback outcome. A nonzero transport code
 * is logged and reported as a failure with that code as a string. Otherwise the JSON body's result
 * code is read: "00" calls onSuccess with null, and any other code is passed to onFailed together
 * with the server's "message" field.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class SendFeedbackResponse implements JoyCommClient.ResponseListener{

    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    SendFeedbackResponse(JoyCommClient2 client, Callbacks.ResultCallback callback){
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        // Transport-level failures are logged here. Failures the server reports in the body are
        // only passed to the callback.
        if(code != 0){
            LogUtil.e("JoyCommClient", "send feedback failed : code = " + code + ", errorMsg = " + errorMsg);
            if(callback!=null)
                callback.onFailed(code+"", errorMsg);
        }else{
            // Returning early with no callback skips parsing the body.
            if(callback==null)
                return;
            try{
                JSONObject json = JSONObject.parseObject(response);
                String strCode = json.getString("code").substring(4,6);
                if(strCode.equals("00")){
                    callback.onSuccess(null);
                } else {
                    String errorMessage = json.getString("message");
                    callback.onFailed(strCode, errorMessage );
                }
            }catch (JSONException e){
                // A body that cannot be parsed becomes a failure with code "-1" and the parser's
                // message.
                callback.onFailed("-1", e.getMessage());
            }
        }
    }
}
