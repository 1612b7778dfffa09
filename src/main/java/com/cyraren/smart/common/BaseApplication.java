/*
 * Application subclass that, on creation, stores the app Resources and application Context in
 * static fields so static helpers can reach them without a Context, records the network type at
 * startup, and runs the app-wide init. The preference helpers all go through getInstance, so they
 * need onCreate to have run first. The save and load methods read and write the "joy_pref" file,
 * and every save ends in commitEditor.
 */
package com.cyraren.smart.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.cyraren.smart.common.network.NetworkTypeUtils;
import com.cyraren.smart.config.AppContext;

public class BaseApplication extends MultiDexApplication {

    /**
     * 全局的 APP 对象
     */
    private static Context appContext;

    /**
     * 全局的 APP Resources 对象
     */
    private static Resources resources;

    public synchronized static BaseApplication getInstance() {
        // Casts the stored application Context, which is null until onCreate sets it, so calling
        // this earlier returns null and the preference helpers would fail.
        return (BaseApplication) appContext;
    }

    public static Resources getAppResources() {
        return resources;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The statics are set before AppContext.init runs, so code inside that init can already
        // use getInstance and getAppResources.
        resources = getResources();
        appContext = getApplicationContext();
        initCode = NetworkTypeUtils.getNetworkType(BaseApplication.this);
        new AppContext(this).init();
    }

    /**
     * 启动时的网络类型
     */
    private static int initCode;

    private static String token = "";

    @TargetApi(11)
    public static SharedPreferences getPrefs(String name) {
        return getInstance().getSharedPreferences(name, MODE_PRIVATE);
    }

    private static boolean applyPrefsAsync;


    @TargetApi(9)
    public static void commitEditor(SharedPreferences.Editor edit) {
        // The flag is static and never cleared, so on API 9 and up apply is used, which updates
        // memory at once and writes to disk in the background; commit writes synchronously.
        if (Build.VERSION.SDK_INT >= 9) {
            applyPrefsAsync = true;
        }

        if (applyPrefsAsync) {
            edit.apply();
        } else {
            edit.commit();
        }
    }


    public static void saveLong(String key, long value) {
        final SharedPreferences.Editor edit = getDefaultPrefs().edit();
        edit.putLong(key, value);
        commitEditor(edit);
    }


    public static void saveString(String key, String value) {
        final SharedPreferences.Editor edit = getDefaultPrefs().edit();
        edit.putString(key, value);
        commitEditor(edit);
    }

    public static void saveBoolean(String key, boolean value) {
        final SharedPreferences.Editor edit = getDefaultPrefs().edit();
        edit.putBoolean(key, value);
        commitEditor(edit);
    }


    public static String loadString(String key, String defaultValue) {
        String value = getDefaultPrefs().getString(key, defaultValue);
        return value;
    }

    public static boolean loadBoolean(String key, boolean defaultValue) {
        Boolean value = getDefaultPrefs().getBoolean(key, defaultValue);
        return value;
    }

    @TargetApi(11)
    public static SharedPreferences getDefaultPrefs() {
        return getPrefs("joy_pref");
    }

    private static boolean marshmallowOrLater;

    public static boolean isMarshmallowOrLater() {
        // Caches true on API 23 and up; otherwise the field keeps its default of false.
        if (Build.VERSION.SDK_INT >= 23) {
            marshmallowOrLater = true;
        }
        return marshmallowOrLater;
    }




}
