/*
 * Returns the app's version code, reading it from PackageManager on first use and caching it, with
 * the version name, in static fields.
 */
package com.cyraren.smart.common.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * App工具类
 */
public class AppVersionUtils {

    private static int versionCode = 0;
    private static String versionName;

    public static final int getVersionCode(Context context) {
        // Zero doubles as "not loaded yet", so after a failed lookup, or when the package really
        // reports 0, every call queries PackageManager again.
        if (versionCode == 0) {
            cacheVersionInfo(context);
        }

        return versionCode;
    }

    private static final void cacheVersionInfo(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
