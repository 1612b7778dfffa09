/*
 * Starts downloading a new app version when the update dialog's button is clicked. It builds the
 * file name, download URL and temp path from the version string, passes them to DownloadServices
 * as intent extras, then dismisses the dialog.
 */
package com.cyraren.smart.main.activity;

import android.content.Intent;
import android.view.View;

import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.ServerConfig;
import com.cyraren.smart.main.update.DownloadServices;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog;
import com.netease.nim.uikit.common.util.storage.StorageType;
import com.netease.nim.uikit.common.util.storage.StorageUtil;
import com.netease.nim.uikit.common.util.string.MD5;

class UpdateClickListener implements View.OnClickListener {
    final MainActivity activity;
    final String apkVersion;
    final EasyAlertDialog dialog;
    UpdateClickListener(MainActivity mainActivity, String version, EasyAlertDialog alertDialog) {
        activity = mainActivity;
        apkVersion = version;
        dialog = alertDialog;
    }
    @Override
    public void onClick(View view) {
        // The name joins the MD5 of the version with the version itself; version 2.1 gives "joy" +
        // md5("2.1") + "-v2.1.apk".
        String apkName = "joy" + MD5.getStringMD5(apkVersion) + "-v" + apkVersion + ".apk";
        Intent intent = new Intent(activity,DownloadServices.class);
        // The version is appended straight after the download path.
        String newApkdownloadUrl = ServerConfig.getBaseUrl() + JoyCommClient2.APK_DOWNLOAD_PATH+apkVersion;
        // The file goes to the temp storage area chosen by StorageUtil.
        String downloadNewApkPath = StorageUtil.getWritePath(activity,apkName,StorageType.TYPE_TEMP);
        // These extra keys must match the ones DownloadServices reads.
        intent.putExtra("notifytitlekey", "版本更新");
        intent.putExtra("newApkdownloadUrl", newApkdownloadUrl);
        intent.putExtra("downloadNewApkPath", downloadNewApkPath);
        activity.startService(intent);
        dialog.dismiss();
    }
}
