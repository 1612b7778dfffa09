/*
 * Parses the server's reply to a phone-book match and reports the result to the callback. A
 * nonzero transport code fails with that code. Otherwise the body's "code" decides between success
 * with a list of LocalContact and failure with the server's "message". A JSONException while
 * parsing fails with "-1".
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.contact.localcontact.LocalContact;
import com.netease.nim.uikit.common.util.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the reply to a phone-book match into a List of LocalContact (id, phone, nick, head).
 */
class MatchContactsResponse implements JoyCommClient.ResponseListener {

    /**
     * May be null; failures are then only logged, and a successful reply is not parsed at all.
     */
    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    MatchContactsResponse(JoyCommClient2 client, Callbacks.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if (code != 0) {
            LogUtil.e("JoyCommClient", "match contacts failed : code = " + code + ", errorMsg = " + errorMsg);
            if (callback != null)
                callback.onFailed(code + "", errorMsg);
        } else {
            if (callback == null)
                return;
            try {
                JSONObject json = JSONObject.parseObject(response);
                // Only characters 4 and 5 of the server code are compared: for "123400" this
                // yields "00", the success case.
                String strCode = json.getString("code").substring(4, 6);
                if (strCode.equals("00")) {
                    List<LocalContact> contacts = new ArrayList<>();
                    JSONArray array = json.getJSONArray("data");
                    // A missing "data" array ends the loop at once, so success is reported with an
                    // empty list rather than a failure.
                    for (int i = 0; array != null && i < array.size(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        LocalContact contact = new LocalContact();
                        // fastjson returns null for an absent key, so an item without a field
                        // gives a contact with that field null.
                        contact.setId(item.getString("id"));
                        contact.setPhone(item.getString("phone"));
                        contact.setNick(item.getString("nick"));
                        contact.setHead(item.getString("head"));
                        contacts.add(contact);
                    }
                    callback.onSuccess(contacts);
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
