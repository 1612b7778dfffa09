/*
 * Listener for a user-info request that turns the reply into a ContactExtInfo for the given userId
 * and reports it through the ResultCallback. A nonzero transport code is logged and passed on as a
 * failure. A zero code has its JSON body parsed, and characters 4–5 of the result code decide
 * between success ("00") and a failure that carries the server's message.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.contact.extension.model.ContactExtInfo;
import com.netease.nim.uikit.common.util.log.LogUtil;

class UserInfoHandler implements JoyCommClient.ResponseListener {
    final JoyCommClient2 client;
    final String userId;
    final Callbacks.ResultCallback callback;

    UserInfoHandler(JoyCommClient2 joycommclient, Callbacks.ResultCallback callback,String userId) {
        client = joycommclient;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    public void onResponse(String s, int i, String s1) {
        // This branch logs even when callback is null; the code is passed on as its decimal
        // string, so -1 becomes "-1".
        if (i != 0) {
            LogUtil.e("JoyCommClient", (new StringBuilder()).append("get userinfo from joyserver failed : code = ").append(i).append(", errorMsg = ").append(s1).toString());
            if (callback != null) {
                callback.onFailed(i + "", s1);
            }
        } else {
            // With no callback there is nowhere to send the result, so parsing is skipped.
            if (callback == null)
                return;
            try {
                JSONObject jsonResult = JSONObject.parseObject(s);
                String code = jsonResult.getString("code").substring(4, 6);
                if (code.equals("00")) {
                    JSONObject dataObject =  jsonResult.getJSONObject("data");
                    ContactExtInfo extensionInfo = new ContactExtInfo();
                    extensionInfo.setUserId(userId);
                    extensionInfo.setPhotos(dataObject.getString("photos"));
                    extensionInfo.setJo(dataObject.getString("jo"));
                    extensionInfo.setNewsNo(dataObject.getString("newsno"));
                    callback.onSuccess(extensionInfo);
                }else {
                    String msg = jsonResult.getString("message");
                    LogUtil.d("JoyCommClient","get extensionInfo failed code="+code);
                    callback.onFailed(code,msg);
                }
            } catch (JSONException je){
                callback.onFailed("-1",je.getMessage());
            }
        }
    }
}
