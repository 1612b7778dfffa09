/*
 * Runnable posted when the token check rejects a reply: reports an empty body and code -1.
 */
package com.cyraren.smart.common.http;

class TokenInvalidRunnable implements Runnable {

    final ResponseHandler handler;

    TokenInvalidRunnable(ResponseHandler responsehandler) {
        handler = responsehandler;
    }

    public void run() {
        handler.holder.listener.onResponse("", -1, "token\u68c0\u67e5\u5931\u8d25");// token检查失败
    }
}
