/*
 * OkHttp callback that turns each reply or network failure into one call of the holder's listener
 * with a body, a code (0 for success, -1 otherwise) and an error text. When holder.postToOwner is
 * set, that call is wrapped in one of the Token*Runnable classes and handed to JoyCommClient.post
 * with the owner. Otherwise the listener runs directly on OkHttp's callback thread.
 */
package com.cyraren.smart.common.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class ResponseHandler implements Callback {
    final JoyCommClient.CallbackHolder holder;
    ResponseHandler(JoyCommClient.CallbackHolder callbackholder) {
        holder = callbackholder;
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read once, before the success check, because an OkHttp body can be read only
        // once; error replies forward it too.
        String body = response.body().string();
        if (response.isSuccessful()) {
            // A successful reply still counts as failed, with code -1 and an empty body, when
            // isTokenValid rejects it.
            if (!JoyCommClient.isTokenValid(holder.owner, body)) {
                if (holder.postToOwner) {
                    JoyCommClient.post(holder.owner, new TokenInvalidRunnable(this));
                } else {
                    holder.listener.onResponse("", -1, "token\u68c0\u67e5\u5931\u8d25");
                }
            } else if (holder.postToOwner) {
                JoyCommClient.post(holder.owner, new TokenSuccessRunnable(this, body));
            } else {
                holder.listener.onResponse(body, 0, null);
            }
        } else if (holder.postToOwner) {
            JoyCommClient.post(holder.owner, new TokenErrorRunnable(this, body, response));
        } else {
            holder.listener.onResponse(body, -1, response.message());
        }
    }
    @Override
    public void onFailure(Call call, IOException ioException) {
        if (holder.postToOwner) {
            JoyCommClient.post(holder.owner, new TokenFailureRunnable(this, ioException));
        } else {
            holder.listener.onResponse(ioException.getMessage(), -1, ioException.getMessage());
        }
    }
}
