package com.cyraren.smart.common.http;

import c.an;

/**
 * Delivers an unsuccessful reply: the body with code -1 and response.d() as error text.
 */
class ClientErrorRunnable implements Runnable {
    final JoyCommClient.CallbackHolder holder;
    final String body;
    final an response;

    ClientErrorRunnable(JoyCommClient.CallbackHolder holder, String s, an response_) {
        this.holder = holder;
        body = s;
        response = response_;
    }

    public void run() {
        holder.listener.onResponse(body, -1, response.d());
    }
}
