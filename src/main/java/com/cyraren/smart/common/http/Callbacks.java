/*
 * Result contract: either a success object, or an error code and message.
 */
package com.cyraren.smart.common.http;

public interface Callbacks {
    public static interface ResultCallback {
        void onSuccess(Object response);
        void onFailed(String errorCode, String errorMsg);
    }
}
