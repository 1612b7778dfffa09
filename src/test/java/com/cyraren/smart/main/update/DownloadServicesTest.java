package com.cyraren.smart.main.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyraren.smart.config.ServerConfig;
import com.cyraren.smart.main.ServerTestBase;
import com.cyraren.smart.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadServicesTest extends ServerTestBase {

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(DownloadServices.NOTIFY_ID);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void theUpdateDialogDownloadsTheApk() throws Exception {
        recentNewsServiceForBinding();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> ShadowDialog.getLatestDialog() != null);
        clickDialogButton("更新");
        Intent intent = shadowOf(main).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(DownloadServices.class.getName())) {
            intent = shadowOf(main).getNextStartedService(); // the recent-news binding comes first
        }
        assertEquals("版本更新", intent.getStringExtra("notifytitlekey"));

        Robolectric.buildService(DownloadServices.class, intent).create().startCommand(0, 1);
        File apk = new File(intent.getStringExtra("downloadNewApkPath"));
        await(() -> "下载完成".equals(notificationText()));
        assertEquals("stand-in APK of version 1.1", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void aFailedDownloadLeavesNoFile() {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "joy-v9.9.apk");
        Intent intent = new Intent().putExtra("notifytitlekey", "版本更新")
                .putExtra("newApkdownloadUrl", ServerConfig.getBaseUrl() + "/app/download/9.9")
                .putExtra("downloadNewApkPath", apk.getPath());
        Robolectric.buildService(DownloadServices.class, intent).create().startCommand(0, 1);
        await(() -> "下载失败".equals(notificationText()));
        assertFalse(apk.exists());
        assertFalse(new File(apk.getPath() + ".part").exists());
    }
}
