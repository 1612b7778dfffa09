/*
 * Click handler for the update button of the new-version dialog. It builds the APK file name, the
 * download URL and the target path in temp storage for the given version, passes them to
 * DownloadServices and closes the dialog.
 */
package com.cyraren.smart.contact.activity;

import android.content.Intent;
import android.view.View;

import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.ServerConfig;
import com.cyraren.smart.main.update.DownloadServices;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog;
import com.netease.nim.uikit.common.util.storage.StorageType;
import com.netease.nim.uikit.common.util.storage.StorageUtil;
import com.netease.nim.uikit.common.util.string.MD5;

class DownloadClickListener implements View.OnClickListener {
    final ProfileUpdateHandler parent;
    final String version;
    final EasyAlertDialog dialog;

    DownloadClickListener(ProfileUpdateHandler parent, String version, EasyAlertDialog dialog) {
        this.parent = parent;
        this.version = version;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // For version "2.1" the name is "joy" + the MD5 of "2.1" + "-v2.1.apk", so each version
        // gets its own file.
        String apkName = "joy"+ MD5.getStringMD5(this.version) + "-v" + this.version + ".apk";
        Intent intent = new Intent(parent.activity,DownloadServices.class);
        // The version is appended to the base URL and the download path as it is, without
        // encoding.
        String newversionAPKDownloadUrl = ServerConfig.getBaseUrl()+ JoyCommClient2.APK_DOWNLOAD_PATH +this.version;
        String downloadNewApkPath = StorageUtil.getWritePath(parent.activity, apkName, StorageType.TYPE_TEMP);
        intent.putExtra("notifytitlekey", "版本更新");
        intent.putExtra("newApkdownloadUrl", newversionAPKDownloadUrl);
        intent.putExtra("downloadNewApkPath", downloadNewApkPath);
        // The download runs in the service, so closing the dialog right after does not stop it.
        parent.activity.startService(intent);

        dialog.dismiss();
    }
}
