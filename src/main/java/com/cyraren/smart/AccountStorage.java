/*
 * Static accessors for the signed-in account, its session token, the contact-match key and switch,
 * and the day of the last daily check. Each accessor reads or writes one value through
 * BaseApplication under a fixed key.
 */
package com.cyraren.smart;

import com.cyraren.smart.common.BaseApplication;

/**
 * 登录账号与设置的本地存储，保存在 BaseApplication 的偏好文件里
 */
public class AccountStorage {
    /**
     * These strings are the names under which values are stored, so renaming one would make values
     * already saved under the old name unreadable.
     */
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_MATCH_KEY = "match_key";
    private static final String KEY_CONTACT_MATCH = "contact_match_on";
    private static final String KEY_LAST_CHECK_DATE = "last_check_date";

    public static void saveAccount(String account) {
        BaseApplication.saveString(KEY_ACCOUNT, account);
    }

    public static String getAccount() {
        // Returns null until saveAccount has run; getToken behaves the same way.
        return BaseApplication.loadString(KEY_ACCOUNT, null);
    }

    public static void saveToken(String token) {
        BaseApplication.saveString(KEY_TOKEN, token);
    }

    public static String getToken() {
        return BaseApplication.loadString(KEY_TOKEN, null);
    }

    public static String getMatchKey() {
        // Defaults to an empty string rather than null when nothing is stored.
        return BaseApplication.loadString(KEY_MATCH_KEY, "");
    }

    public static boolean isContactMatchOn() {
        // Contact matching counts as off until setContactMatchOn(true) has been saved.
        return BaseApplication.loadBoolean(KEY_CONTACT_MATCH, false);
    }

    public static void setContactMatchOn(boolean on) {
        BaseApplication.saveBoolean(KEY_CONTACT_MATCH, on);
    }

    /**
     * The day of the last daily check, as TimeUtil.StrToDate reads it; empty before the first.
     */
    public static String getLastCheckDate() {
        return BaseApplication.loadString(KEY_LAST_CHECK_DATE, "");
    }

    public static void saveLastCheckDate(String date) {
        BaseApplication.saveString(KEY_LAST_CHECK_DATE, date);
    }
}
