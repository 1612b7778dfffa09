package com.cyraren.smart.common.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.config.ServerConfig;
import com.cyraren.smart.config.SessionConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * App 服务器的 HTTP 客户端：表单 POST 到 ServerConfig 的基地址，结果交给 ResponseListener
 */
public class JoyCommClient {

    /** Sub-code (code characters 4-5) of a reply that rejects the session token. */
    static final String TOKEN_EXPIRED = "99";
    static final String TOKEN_PATH = "/user/token";

    public interface ResponseListener {
        void onResponse(String body, int code, String errorMsg);
    }

    static class CallbackHolder {
        ResponseListener listener;
        Handler owner;
        boolean postToOwner;
    }

    private static JoyCommClient instance;

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized JoyCommClient getInstance() {
        if (instance == null) {
            instance = new JoyCommClient();
        }
        return instance;
    }

    /**
     * Sends the parameters to the path; the listener is called on the main thread. A request
     * without a session token skips the token check of its reply.
     */
    void request(String path, Map<String, String> params, ResponseListener listener) {
        final CallbackHolder holder = new CallbackHolder();
        holder.listener = listener;
        holder.owner = mainHandler;
        holder.postToOwner = true;
        if (params.get("token") != null) {
            newCall(path, params).enqueue(new ResponseHandler(holder));
            return;
        }
        newCall(path, params).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                post(holder.owner, response.isSuccessful() ? new ClientSuccessRunnable(holder, body)
                        : new ClientErrorRunnable(holder, body, response));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                post(holder.owner, new ClientFailureRunnable(holder, e));
            }
        });
    }

    /**
     * Asks the server for a new token for the signed-in account; TokenResponseHandler stores it.
     */
    public void refreshToken() {
        Map<String, String> params = new HashMap<>();
        params.put("account", String.valueOf(SessionConfig.getAccount()));
        params.put("token", String.valueOf(SessionConfig.getToken()));
        newCall(TOKEN_PATH, params).enqueue(new TokenResponseHandler(this));
    }

    private Call newCall(String path, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        Request request = new Request.Builder().url(ServerConfig.getBaseUrl() + path).post(form.build()).build();
        return httpClient.newCall(request);
    }

    /**
     * False when the server rejects the session token; a token refresh is then started. A body
     * that is not JSON passes, so the reply parsers report it.
     */
    static boolean isTokenValid(Handler owner, String body) {
        String code;
        try {
            JSONObject json = JSONObject.parseObject(body);
            code = json == null ? null : json.getString("code");
        } catch (JSONException e) {
            return true;
        }
        if (code != null && code.length() >= 6 && code.substring(4, 6).equals(TOKEN_EXPIRED)) {
            getInstance().refreshToken();
            return false;
        }
        return true;
    }

    static void post(Handler owner, Runnable runnable) {
        owner.post(runnable);
    }
}
