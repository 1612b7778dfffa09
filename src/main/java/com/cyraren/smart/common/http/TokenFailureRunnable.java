/*
 * Runnable posted for a network failure: passes the exception message as both body and error text,
 * with code -1, to the handler's listener.
 */
package com.cyraren.smart.common.http;

import java.io.IOException;

class TokenFailureRunnable implements Runnable {

    final ResponseHandler handler;
    final IOException error;

    TokenFailureRunnable(ResponseHandler responsehandler, IOException exception) {
        handler = responsehandler;
        error = exception;
    }

    public void run() {
        handler.holder.listener.onResponse(error.getMessage(), -1, error.getMessage());
    }
}
