/*
 * OkHttp callback for a token request. On a successful reply it parses the JSON body, and when
 * characters 4–5 of "code" are "00" it takes data.token and, if that is non-empty, saves it
 * through AccountStorage and SessionConfig. Unsuccessful replies and network failures are ignored,
 * so the current token stays.
 */
package com.cyraren.smart.common.http;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.config.SessionConfig;

import java.io.IOException;

class TokenResponseHandler implements Callback {
    final JoyCommClient client;
    TokenResponseHandler(JoyCommClient joycommclient) {
        client = joycommclient;
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            String body = response.body().string();
            JSONObject jsonResult = JSONObject.parseObject (body);
            // substring(4,6) takes the fifth and sixth characters; for example a code of "ABCD00"
            // yields "00".
            String code = jsonResult.getString("code").substring(4,6);
            if(TextUtils.equals(code,"00")){
                JSONObject data = jsonResult.getJSONObject("data");
                String token = data.getString("token");
                if(!TextUtils.isEmpty(token)) {
                    AccountStorage.saveToken(token);
                    SessionConfig.setToken(token);
                }
            }
        }
    }
    @Override
    public void onFailure(Call call, IOException ioexception) {
    }
}
