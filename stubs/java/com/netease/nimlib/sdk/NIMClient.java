// Stand-in for the NetEase IM SDK entry point (the real SDK needs NetEase's servers and native
// libraries): hands out the in-memory services of this stand-in, one instance per service class.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.HashMap;
import java.util.Map;

public class NIMClient {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * A saved login signs that account in.
     */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions sdkOptions) {
        if (loginInfo != null) {
            getService(AuthService.class).login(loginInfo);
        }
    }

    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no service " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        return clazz.cast(service);
    }
}
