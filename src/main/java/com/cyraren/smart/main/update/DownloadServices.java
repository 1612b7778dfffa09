/*
 * Reads the title, URL and target path from the start intent, posts an in-progress notification,
 * then copies the file on a new thread and replaces that notification with a done or failed text
 * before stopping itself. The body is written to a ".part" file beside the target and renamed to
 * the target only after the copy finishes. START_NOT_STICKY means the system does not restart a
 * download whose process was killed.
 */
package com.cyraren.smart.main.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.cyraren.smart.R;
import com.netease.nim.uikit.common.util.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK ("newApkdownloadUrl") to "downloadNewApkPath" on a worker thread, telling
 * the user through a notification titled "notifytitlekey".
 */
public class DownloadServices extends Service {
    static final String CHANNEL_ID = "download";
    /**
     * Both notifications share this id, so the finished one replaces the in-progress one.
     */
    static final int NOTIFY_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service; returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String title = intent.getStringExtra("notifytitlekey");
        final String url = intent.getStringExtra("newApkdownloadUrl");
        final String path = intent.getStringExtra("downloadNewApkPath");
        notify(title, getString(R.string.apk_downloading), android.R.drawable.stat_sys_download);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because the HTTP request blocks until the whole file is
                // read.
                boolean done = download(url, new File(path));
                DownloadServices.this.notify(title, getString(done ? R.string.apk_download_done : R.string.apk_download_failed),
                        android.R.drawable.stat_sys_download_done);
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    boolean download(String url, File target) {
        // For a target of /x/app.apk the bytes first go to /x/app.apk.part.
        File part = new File(target.getPath() + ".part");
        try {
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 counts as failure, and no .part file is written in
                // that case.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LogUtil.e("DownloadServices", "download failed : code = " + connection.getResponseCode());
                    return false;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1 at the end of the body.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                // Releases the connection on every path, including the early return for a non-200
                // status.
                connection.disconnect();
            }
            // The result is the rename's: if it fails the method returns false and the .part file
            // stays.
            return part.renameTo(target);
        } catch (IOException e) {
            LogUtil.e("DownloadServices", "download failed : " + e);
            // Removes the partial file after a network or write error.
            part.delete();
            return false;
        }
    }

    private void notify(String title, String text, int icon) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; calling createNotificationChannel again
        // with the same id does not add a second channel, so this runs on each call, and the
        // channel's name is the download title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        manager.notify(NOTIFY_ID, builder.setContentTitle(title).setContentText(text).setSmallIcon(icon).build());
    }
}
