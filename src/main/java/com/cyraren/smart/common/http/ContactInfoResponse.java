/*
 * Parses the reply to a request for the user's own profile. A successful reply's data object
 * becomes a UserExtInfo passed to onSuccess; any other outcome calls onFailed.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.contact.profile.model.UserExtInfo;
import com.netease.nim.uikit.common.util.log.LogUtil;

/**
 * Turns the reply to an own-profile request into a UserExtInfo (nick, head, birthday, photos).
 */
class ContactInfoResponse implements JoyCommClient.ResponseListener {

    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    ContactInfoResponse(JoyCommClient2 client, Callbacks.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if (code != 0) {
            LogUtil.e("JoyCommClient", "get profile from joyserver failed : code = " + code + ", errorMsg = " + errorMsg);
            if (callback != null)
                callback.onFailed(code + "", errorMsg);
        } else {
            // Without a callback the body is not parsed at all, because no one would receive the
            // result.
            if (callback == null)
                return;
            try {
                JSONObject json = JSONObject.parseObject(response);
                // The code's characters 4 and 5 are the sub-code; "00" means success, and any
                // other value is passed to onFailed along with the server's message.
                String strCode = json.getString("code").substring(4, 6);
                if (strCode.equals("00")) {
                    // A field missing from data comes back as null from getString and is stored as
                    // null.
                    JSONObject data = json.getJSONObject("data");
                    UserExtInfo info = new UserExtInfo();
                    info.setNick(data.getString("nick"));
                    info.setHead(data.getString("head"));
                    info.setBirthday(data.getString("birthday"));
                    info.setPhotos(data.getString("photos"));
                    callback.onSuccess(info);
                } else {
                    String errorMessage = json.getString("message");
                    callback.onFailed(strCode, errorMessage);
                }
            } catch (JSONException e) {
                // Failed JSON parsing is reported as "-1" with the parser's message.
                callback.onFailed("-1", e.getMessage());
            }
        }
    }
}
