/*
 * Holds the current session in static fields: context, account, token, login type and an
 * account-changed flag. setAccount also hands the account to NimUIKit. clear wipes both the
 * in-memory account and token and the copies kept through AccountStorage.
 */
package com.cyraren.smart.config;

import android.content.Context;
import android.text.TextUtils;

import com.cyraren.smart.AccountStorage;
import com.netease.nim.uikit.NimUIKit;

/**
 * 会话
 */
public class SessionConfig {
    private static Context appContext;
    private static String token;
    private static String account;
    private static int loginType;

    private static boolean accountChanged = false;

    public static void setLoginType(int loginType) {
        SessionConfig.loginType = loginType;
    }

    public static void setAppContext(Context appContext) {
        // The application context is kept rather than the one passed in, so this static field does
        // not hold on to an Activity.
        SessionConfig.appContext = appContext.getApplicationContext();
    }

    public static void setToken(String token) {
        SessionConfig.token = token;
    }

    public static String getToken() {
        return token;
    }

    public static void setAccount(String account) {
        SessionConfig.account = account;
        NimUIKit.setAccount(account);
    }

    public static String getAccount() {
        return account;
    }

    public static void clear() {
        account = null;
        token = null;
        AccountStorage.saveAccount("");
        AccountStorage.saveToken("");
    }

    public static void checkAccountChanged(String accid) {
        String oldLoginAccid = AccountStorage.getAccount();

        // Compares against the account last saved in AccountStorage. TextUtils.equals treats two
        // nulls as equal, so a null accid with no stored account counts as unchanged.
        accountChanged = !TextUtils.equals(oldLoginAccid, accid);
    }

    public static boolean isLoggedIn() {
        // Depends only on loginType, so clear does not change it.
        return loginType == 2;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
