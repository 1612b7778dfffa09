package com.cyraren.smart.common.http;

import okhttp3.Response;

/**
 * Posted when response.isSuccessful() is false: the body is kept, with code -1 and error text from
 * response.message().
 */
class TokenErrorRunnable implements Runnable {

    final ResponseHandler handler;
    final String body;
    final Response response;

    TokenErrorRunnable(ResponseHandler responsehandler, String s, Response response_) {
        handler = responsehandler;
        body = s;
        response = response_;
    }

    public void run() {
        handler.holder.listener.onResponse(body, -1, response.message());
    }
}
