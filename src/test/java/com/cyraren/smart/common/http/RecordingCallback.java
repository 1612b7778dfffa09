/*
 * Stores whatever onSuccess or onFailed receives, so a test can wait on done and then read the
 * result.
 */
package com.cyraren.smart.common.http;

/** Records the one result a ResultCallback gets. */
class RecordingCallback implements Callbacks.ResultCallback {
    /**
     * Volatile because replies come on another thread; each method writes done last, so a reader
     * that sees it true also sees the fields written before it.
     */
    volatile boolean done;
    Object value;
    String code;
    String message;

    @Override
    public void onSuccess(Object response) {
        value = response;
        done = true;
    }

    @Override
    public void onFailed(String errorCode, String errorMsg) {
        code = errorCode;
        message = errorMsg;
        done = true;
    }
}
