/*
 * Turns the reply to an update check into a ResultCallback outcome. A nonzero transport code is
 * logged and reported as a failure. Otherwise the JSON body's two-character result code decides
 * the outcome: "00" passes the "data" array to onSuccess, "04" is reported as a failure with a
 * fixed Chinese message, and any other code forwards the server's "message".
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.util.log.LogUtil;

class CheckUpdateResponse implements JoyCommClient.ResponseListener{

    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    CheckUpdateResponse(JoyCommClient2 client, Callbacks.ResultCallback callback){
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if(code != 0){
            LogUtil.e("JoyCommClient", "check update failed : code = " + code + ", errorMsg = " + errorMsg);
            if(callback!=null)
                callback.onFailed(code+"", errorMsg);
        }else{
            if(callback==null)
                return;
            try{
                JSONObject json = JSONObject.parseObject(response);
                String strCode = json.getString("code").substring(4,6);
                if(strCode.equals("00")){
                    // The JSONArray is passed on as it is, so the callback must read the entries
                    // itself; a missing "data" key gives it null.
                    JSONArray array = json.getJSONArray("data");
                    callback.onSuccess(array);
                } else if(strCode.equals("04")) {
                    // Being up to date arrives through onFailed with code "04", so callers must
                    // check for that code to tell it apart from a real error.
                    callback.onFailed(strCode, "已是最新版本");
                } else {
                    String errorMessage = json.getString("message");
                    callback.onFailed(strCode, errorMessage);
                }
            }catch (JSONException e){
                // The code "-1" reports a body that JSON parsing rejected.
                callback.onFailed("-1", e.getMessage());
            }
        }
    }
}
