/*
 * Exercises the own profile screen against the local server: editing the birthday and the avatar,
 * adding and deleting a photo on the wall, checking for a new app version, and logging out. Each
 * test starts from openFromHome, which signs alice in, opens the home screen, clicks its avatar
 * and builds the profile activity from the intent that click started. Setup then waits until the
 * activity has stopped loading. Where they apply, results are checked in three places: alice's
 * profile on the server, the user-info cache and the activity's own rows. Server replies arrive
 * off the main thread, so the checks poll with await.
 */
package com.cyraren.smart.contact.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyraren.smart.ServerTestSupport;
import com.cyraren.smart.R;
import com.cyraren.smart.main.ServerTestBase;
import com.alibaba.fastjson.JSONArray;
import com.cyraren.smart.main.activity.MainActivity;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.cache.NimUserInfoCache;
import com.netease.nimlib.sdk.ImState;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UserProfileSettingActivityTest extends ServerTestBase {
    private UserProfileSettingActivity activity;

    @Before
    public void openOwnProfile() {
        activity = openFromHome();
        // Waiting until loading has ended means rows and photos hold the server's data before
        // anything is clicked.
        await(() -> !activity.loading);
    }

    /** Opens the own profile from the home screen's avatar. */
    static UserProfileSettingActivity openFromHome() {
        // The base class has already put a session for alice on the server; this helper signs her
        // in on the app's side.
        UserProfileActivityTest.signIn("alice");
        // Prepares the recent-news service that the home screen binds to when it starts.
        ServerTestSupport.recentNewsServiceForBinding();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.toolbar_head).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // The home screen is destroyed once its intent has been taken, so only the profile screen
        // stays alive during the test.
        home.destroy();
        return Robolectric.buildActivity(UserProfileSettingActivity.class, intent).setup().get();
    }

    private String serverField(String key) {
        // Returns null while alice has no profile on the server or the profile lacks the field.
        return app.profiles.getOrDefault("alice", new java.util.HashMap<>()).get(key);
    }

    private void clickRow(int item) {
        ListView list = (ListView) activity.findViewById(R.id.profile_list);
        // The row index serves as both the position and the id.
        list.performItemClick(null, item, item);
    }

    private void clickCell(int position, int viewId) {
        GridView grid = (GridView) activity.findViewById(R.id.photo_grid);
        // Builds a fresh cell from the adapter and clicks a child view inside it, not a cell on
        // screen, so this works only while getView sets the click listeners itself.
        activity.profileAdapter.getView(position, null, grid).findViewById(viewId).performClick();
    }

    /** On a phone held sideways the row shows the new birthday too. */
    @Test
    @Config(qualifiers = "w480dp-h320dp-land")
    public void birthdayGoesToTheCardAndTheServer() {
        clickRow(UserProfileSettingActivity.ITEM_BIRTHDAY);
        // The birthday row opens a date picker, which is the latest dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero here, so 2000, 2, 5 is March 5 and must show as 2000-03-05.
        dialog.updateDate(2000, 2, 5);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        await(() -> "2000-03-05".equals(serverField("birthday")));
        assertEquals("2000-03-05", NimUserInfoCache.getInstance().getUserInfo("alice").getBirthday());
        assertEquals("2000-03-05", activity.getValue(UserProfileSettingActivity.ITEM_BIRTHDAY));
        // Reads the on-screen child at the birthday index; the child index matches the item index
        // only while the list starts at its first row.
        assertEquals("2000-03-05", ((TextView) activity.listView.getChildAt(UserProfileSettingActivity.ITEM_BIRTHDAY)
                .findViewById(R.id.profile_item_value)).getText().toString());
    }

    @Test
    public void avatarGoesToTheCardAndTheServer() throws Exception {
        // An empty file is enough here, since only its URI is checked.
        File picture = File.createTempFile("head", ".jpg");
        clickRow(UserProfileSettingActivity.ITEM_HEAD);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the pick request the row started with the file's URI, as a gallery app would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String url = Uri.fromFile(picture).toString();
        // The row and the server are checked only once the success toast has shown.
        await(() -> activity.getString(R.string.head_update_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(url, activity.getValue(UserProfileSettingActivity.ITEM_HEAD));
        // The server ends up with the same file URI as the row.
        await(() -> url.equals(serverField("head")));
    }

    @Test
    public void photoAddedToTheWallAndDeletedAgain() throws Exception {
        File picture = File.createTempFile("wall", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real 8×8 PNG so the picture can be decoded.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The wall is put into edit mode first; cell 0 is the add cell at this point.
        activity.findViewById(R.id.edit_button).performClick();
        clickCell(0, R.id.photo_image);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // 16 is the request code the add cell uses when it asks for a picture.
        assertEquals(16, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Cell 0 holds the new photo once its URL is set.
        await(() -> activity.photos.get(0).getUrl() != null);
        activity.findViewById(R.id.save_button).performClick();
        await(() -> !activity.editing);
        // With a single photo, the server's photos field is just that photo's URI.
        assertEquals(Uri.fromFile(picture).toString(), serverField("photos"));
        // The two entries are the new photo and the add cell.
        assertEquals(2, activity.photos.size());

        activity.findViewById(R.id.edit_button).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.photo_grid);
        // With the memory cache cleared, the next getView must load photo 0 afresh, so the cell is
        // still loading when the photo is deleted.
        ImageLoader.getInstance().clearMemoryCache();
        // This cell is kept so that it can be passed back below as a recycled view.
        View cell = activity.profileAdapter.getView(0, null, grid);
        clickCell(0, R.id.photo_delete);
        assertTrue(activity.photos.get(0).isAddItem());
        // The cell that was loading photo 0 becomes the add cell; the photo stays out of it.
        ImageView image = activity.profileAdapter.getView(0, cell, grid).findViewById(R.id.photo_image);
        await(() -> ImageLoader.getInstance().getLoadingUriForView(image) == null);
        assertNull(image.getDrawable());
        activity.findViewById(R.id.save_button).performClick();
        await(() -> !activity.editing);
        // With no photos left, the field is the empty string rather than absent.
        assertEquals("", serverField("photos"));
        // Only the add cell remains.
        assertEquals(1, activity.photos.size());
    }

    @Test
    public void failedPhotoUploadIsReported() {
        activity.findViewById(R.id.edit_button).performClick();
        clickCell(0, R.id.photo_image);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The file does not exist, so the upload fails.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such.jpg"))));
        await(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, cell 0 is still the add cell.
        assertTrue(activity.photos.get(0).isAddItem());
    }

    @Test
    public void newVersionDialogStartsTheDownload() {
        activity.findViewById(R.id.check_update).performClick();
        // The update dialog appears once the server's version reply has arrived.
        await(() -> ShadowDialog.getLatestDialog() instanceof com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog);
        // Confirms the update with the button that shows this label.
        clickDialogButton("更新");
        Intent download = shadowOf(activity).getNextStartedService();
        // The download URL is built from the server's base URL and the new version name.
        assertEquals(System.getProperty("smart.server.url") + "/app/download/1.1", download.getStringExtra("newApkdownloadUrl"));
    }

    @Test
    public void latestVersionIsReported() {
        // With the server reporting version code 1, the check reports that the app already has the
        // latest version.
        app.latestVersionCode = 1;
        activity.findViewById(R.id.check_update).performClick();
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shortVersionReplyClosesTheProgressDialog() {
        // Shows the progress dialog directly, as the check button would, so the test can see
        // whether the callback closes it.
        ProgressDialog progress = DialogMaker.showProgressDialog(activity, "", true);
        // The reply holds only a version name and a code; even this short form must close the
        // dialog.
        new VersionCheckCallback(activity).onSuccess(JSONArray.parseArray("[\"1.1\", 2]"));
        // Runs the posted dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void logoutEndsBothSessionsAndLeaves() {
        activity.findViewById(R.id.logout).performClick();
        await(() -> activity.isFinishing());
        // Logout ends both the server session and the IM account.
        assertNull(app.sessions.get("alice"));
        assertNull(ImState.account());
    }

    @Test
    public void refusedLogoutKeepsTheUserIn() {
        // A different token on the server means the app's token no longer matches, so the server
        // refuses the logout.
        app.sessions.get("alice").token = "another";
        activity.findViewById(R.id.logout).performClick();
        // Waits for the error toast, whatever its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(activity.isFinishing());
        // The IM stays signed in as alice.
        assertEquals("alice", ImState.account());
    }
}
