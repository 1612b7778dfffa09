/*
 * Builds a List of SchoolInfo from the server's reply to a school query and hands it to the
 * callback. Failures carry the transport code, the server code's two significant characters with
 * its "message", or "-1" when the JSON cannot be parsed.
 */
package com.cyraren.smart.common.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.main.model.SchoolInfo;
import com.netease.nim.uikit.common.util.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the reply to a school query onto the callback. Success carries a List of SchoolInfo
 * built from the "data" array.
 */
class SchoolListResponse implements JoyCommClient.ResponseListener {

    /**
     * May be null: the success branch returns before parsing, and only the failure log remains.
     */
    final Callbacks.ResultCallback callback;
    final JoyCommClient2 client;

    SchoolListResponse(JoyCommClient2 client, Callbacks.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response, int code, String errorMsg) {
        if (code != 0) {
            LogUtil.e("JoyCommClient", "query schools failed : code = " + code + ", errorMsg = " + errorMsg);
            if (callback != null)
                callback.onFailed(code + "", errorMsg);
        } else {
            if (callback == null)
                return;
            try {
                JSONObject json = JSONObject.parseObject(response);
                // Characters 4 and 5 decide the outcome: "123400" gives "00" and a school list;
                // "123401" gives "01", which is passed to onFailed.
                String strCode = json.getString("code").substring(4, 6);
                if (strCode.equals("00")) {
                    JSONArray array = json.getJSONArray("data");
                    List<SchoolInfo> schools = new ArrayList<>();
                    // A missing "data" array yields success with an empty list, not a failure.
                    for (int i = 0; array != null && i < array.size(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // Only "school_name" is read; an item without it gives a SchoolInfo built
                        // from null.
                        schools.add(new SchoolInfo(item.getString("school_name")));
                    }
                    callback.onSuccess(schools);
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
