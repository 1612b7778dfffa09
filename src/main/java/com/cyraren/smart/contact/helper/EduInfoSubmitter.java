package com.cyraren.smart.contact.helper;

import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

/**
 * Sends profile changes. App-server outcomes reach the callback as IM-style codes: 200 on success,
 * otherwise the server's code when it is a number, or -1.
 */
public class EduInfoSubmitter {

    /** Sends the signed-in user's education (the education wizard's submit). */
    public static void submit(String school, String year, String level, final RequestCallbackWrapper<Void> callback) {
        JoyCommClient2.getInstance().updateEducation(SessionConfig.getAccount(), SessionConfig.getToken(), school, year, level, new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                callback.onResult(200, null, null);
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                int code;
                try {
                    code = Integer.parseInt(errorCode);
                } catch (NumberFormatException e) {
                    code = -1;
                }
                callback.onResult(code, null, null);
            }
        });
    }
}
