/*
 * Runnable posted for an accepted reply: hands the body to the handler's listener with code 0 and
 * null error text.
 */
package com.cyraren.smart.common.http;

class TokenSuccessRunnable implements Runnable {

    final ResponseHandler handler;
    final String body;

    TokenSuccessRunnable(ResponseHandler responsehandler, String s) {
        handler = responsehandler;
        body = s;
    }

    public void run() {
        handler.holder.listener.onResponse(body, 0, null);
    }
}
