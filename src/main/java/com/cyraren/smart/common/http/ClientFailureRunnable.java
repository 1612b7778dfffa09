/*
 * Runnable that reports a network IOException to the holder's listener, with the exception message
 * as both body and error text and code -1.
 */
package com.cyraren.smart.common.http;

import java.io.IOException;

class ClientFailureRunnable implements Runnable {
    final JoyCommClient.CallbackHolder holder;
    final IOException error;
    ClientFailureRunnable(JoyCommClient.CallbackHolder holder, IOException error) {
        this.holder = holder;
        this.error = error;
    }
    public void run() {
        holder.listener.onResponse(error.getMessage(), -1, error.getMessage());
    }
}
