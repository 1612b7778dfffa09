/*
 * Wraps the application context. In init it copies the stored account and token into
 * SessionConfig, then initialises the NIM SDK with NimUserInfoProvider, then the UIKit.
 */
package com.cyraren.smart.config;

import android.content.Context;
import android.content.ContextWrapper;

import com.cyraren.smart.AccountStorage;
import com.netease.nim.uikit.NimUIKit;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * 应用级上下文：启动时恢复保存的会话，初始化云信 SDK（含用户信息提供者）和 UIKit
 */
public class AppContext extends ContextWrapper {

    public AppContext(Context context) {
        // Always wraps the application context, so an activity passed in is not kept alive by this
        // object.
        super(context.getApplicationContext());
    }

    public void init() {
        SessionConfig.setAppContext(this);
        String account = AccountStorage.getAccount();
        String token = AccountStorage.getToken();
        SessionConfig.setAccount(account);
        SessionConfig.setToken(token);
        SDKOptions options = new SDKOptions();
        options.userInfoProvider = new NimUserInfoProvider(this);
        // A null or empty account gives no LoginInfo, so the SDK starts without a stored login,
        // and the token is used only when an account exists.
        NIMClient.init(this, account == null || account.isEmpty() ? null : new LoginInfo(account, token), options);
        NimUIKit.init(this);
    }
}
