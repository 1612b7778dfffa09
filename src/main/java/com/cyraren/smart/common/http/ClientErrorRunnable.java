package com.cyraren.smart.common.http;

import okhttp3.Response;

/**
 * Delivers an unsuccessful reply: the body with code -1 and response.message() as error text.
 */
class ClientErrorRunnable implements Runnable {
    final JoyCommClient.CallbackHolder holder;
    final String body;
    final Response response;

    ClientErrorRunnable(JoyCommClient.CallbackHolder holder, String s, Response response_) {
        this.holder = holder;
        body = s;
        response = response_;
    }

    public void run() {
        holder.listener.onResponse(body, -1, response.message());
    }
}
