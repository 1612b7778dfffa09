package com.cyraren.smart.contact.helper;

import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.profile.model.UserExtInfo;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends profile changes: one field to the IM user card, or one key and value to the app server.
 * App-server outcomes reach the callback as IM-style codes: 200 on success, otherwise the
 * server's code when it is a number, or -1.
 */
public class EduInfoSubmitter {

    public static void updateNimInfo(UserInfoFieldEnum field, String value, RequestCallbackWrapper<Void> callback) {
        Map<UserInfoFieldEnum, Object> fields = new HashMap<>();
        fields.put(field, value);
        NIMClient.getService(UserService.class).updateUserInfo(fields).setCallback(callback);
    }

    /**
     * Sends one field of the signed-in user (whose IM card is nimUserInfo) and, on success, keeps
     * it in extInfo too.
     */
    public static void updateServerInfo(NimUserInfo nimUserInfo, final String key, final String value,
                                        final UserExtInfo extInfo, final RequestCallbackWrapper<Void> callback) {
        String account = nimUserInfo != null ? nimUserInfo.getAccount() : SessionConfig.getAccount();
        submit(account, key, value, SessionConfig.getToken(), new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code == 200 && extInfo != null) {
                    keep(extInfo, key, value);
                }
                callback.onResult(code, result, exception);
            }
        });
    }

    public static void submit(String account, String key, String value, String token, final RequestCallbackWrapper<Void> callback) {
        JoyCommClient2.getInstance().updateUserInfo(account, token, key, value, withImCodes(callback));
    }

    /** Sends the signed-in user's education (the education wizard's submit). */
    public static void submit(String school, String year, String level, final RequestCallbackWrapper<Void> callback) {
        JoyCommClient2.getInstance().updateEducation(SessionConfig.getAccount(), SessionConfig.getToken(), school, year, level, withImCodes(callback));
    }

    /** Hands an app-server outcome on as an IM-style code (see the class comment). */
    private static Callbacks.ResultCallback withImCodes(final RequestCallbackWrapper<Void> callback) {
        return new Callbacks.ResultCallback() {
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
        };
    }

    private static void keep(UserExtInfo extInfo, String key, String value) {
        if ("head".equals(key)) {
            extInfo.setHead(value);
        } else if ("birthday".equals(key)) {
            extInfo.setBirthday(value);
        } else if ("photos".equals(key)) {
            extInfo.setPhotos(value);
        } else if ("nick".equals(key)) {
            extInfo.setNick(value);
        }
    }
}
