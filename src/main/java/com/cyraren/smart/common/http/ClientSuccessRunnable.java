/*
 * Runnable that delivers a successful reply body to the holder's listener with code 0 and no error
 * text.
 */
package com.cyraren.smart.common.http;

class ClientSuccessRunnable implements Runnable {
    final JoyCommClient.CallbackHolder holder;
    final String body;
    ClientSuccessRunnable(JoyCommClient.CallbackHolder holder, String body) {
        this.holder = holder;
        this.body = body;
    }
    public void run() {
        holder.listener.onResponse(body, 0, null);
    }
}
