package com.cyraren.smart.main.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.netease.nim.uikit.common.util.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 新版本 APK 下载服务：把 "newApkdownloadUrl" 下载到 "downloadNewApkPath"。Smallest version for the
 * update dialogs; the update step completes it (notification titled "notifytitlekey").
 */
public class DownloadServices extends Service {
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra("newApkdownloadUrl");
        final String path = intent.getStringExtra("downloadNewApkPath");
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, new File(path));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    void download(String url, File file) {
        try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            LogUtil.e("DownloadServices", "download failed: " + e.getMessage());
            file.delete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
