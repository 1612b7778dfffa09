package com.cyraren.smart.common.http;

import android.text.TextUtils;

import c.an;
import c.g_2;

import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.config.SessionConfig;

import java.io.IOException;

/**
 * Stores a fresh token from the reply in both AccountStorage and SessionConfig, keeping the two in
 * step.
 */
class TokenResponseHandler implements c.h_2 {
    final JoyCommClient client;
    TokenResponseHandler(JoyCommClient joycommclient) {
        client = joycommclient;
    }
    @Override
    public void a(g_2 call, an response) throws IOException {
        if (response.c()) {
            String body = response.g().f();
            JSONObject jsonResult = JSONObject.parseObject (body);
            String code = jsonResult.getString("code").substring(4,6);
            if(TextUtils.equals(code,"00")){
                JSONObject data = jsonResult.getJSONObject("data");
                String token = data.getString("token");
                // An empty or missing token leaves the stored one unchanged.
                if(!TextUtils.isEmpty(token)) {
                    AccountStorage.saveToken(token);
                    SessionConfig.setToken(token);
                }
            }
        }
    }
    /**
     * Failures are ignored here, so the previously stored token stays in use.
     */
    @Override
    public void a(g_2 call, IOException ioexception) {
    }
}
