/*
 * Covers the failure path of DownloadServices, started directly with the extras the update dialog
 * would pass: a notification title, a stub server URL for version 9.9 and a target apk path.
 * notificationText() reads the text of the notification posted under NOTIFY_ID, or null before any
 * is posted. The test polls that text until it shows the failure message, then checks the files.
 */
package com.cyraren.smart.main.update;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyraren.smart.config.ServerConfig;
import com.cyraren.smart.main.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The download from the update dialog runs in MainActivityTest; this is its failure path. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServicesTest extends ServerTestBase {

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(DownloadServices.NOTIFY_ID);
        // Returning null lets await keep polling until the service has posted a notification.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aFailedDownloadLeavesNoFile() {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "joy-v9.9.apk");
        Intent intent = new Intent().putExtra("notifytitlekey", "版本更新")
                .putExtra("newApkdownloadUrl", ServerConfig.getBaseUrl() + "/app/download/9.9")
                .putExtra("downloadNewApkPath", apk.getPath());
        // startCommand(0, 1) delivers the intent with no flags and start id 1, which begins the
        // download.
        Robolectric.buildService(DownloadServices.class, intent).create().startCommand(0, 1);
        await(() -> "下载失败".equals(notificationText()));
        assertFalse(apk.exists());
        // A leftover partial file under the same path with a ".part" suffix must be gone too, not
        // just the final apk.
        assertFalse(new File(apk.getPath() + ".part").exists());
    }
}
