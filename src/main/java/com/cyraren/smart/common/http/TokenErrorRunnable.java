package com.cyraren.smart.common.http;

import c.an;

/**
 * Posted when response.c() is false: the body is kept, with code -1 and error text from
 * response.d().
 */
class TokenErrorRunnable implements Runnable {

    final ResponseHandler handler;
    final String body;
    final an response;

    TokenErrorRunnable(ResponseHandler responsehandler, String s, an response_) {
        handler = responsehandler;
        body = s;
        response = response_;
    }

    public void run() {
        handler.holder.listener.onResponse(body, -1, response.d());
    }
}
