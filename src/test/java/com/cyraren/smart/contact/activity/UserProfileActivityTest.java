/*
 * Tests the user profile screen against the IM services reached through NIMClient and against the
 * server from ServerTestBase. signIn leaves the last account it logs in as the current user, so
 * every test acts as alice unless it signs in other accounts first. Each test opens the screen
 * through UserProfileActivity.start with the account to show, clicks its views, and idles the main
 * looper so the services' callbacks run. It then checks friends, aliases, recent chats, toasts and
 * started activities.
 */
package com.cyraren.smart.contact.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.helper.FriendCache;
import com.cyraren.smart.main.ServerTestBase;
import com.netease.nim.uikit.cache.NimUserInfoCache;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest extends ServerTestBase {

    /** Registers the accounts with the IM stand-in and signs the last one in. */
    static void signIn(String... accounts) {
        for (String account : accounts) {
            NIMClient.getService(AuthService.class).login(new LoginInfo(account, "token-" + account));
        }
    }

    /**
     * Starts the screen the way callers do and builds it from the intent that start produced, so
     * its extras are the real ones.
     */
    private UserProfileActivity open(String account) {
        Application app = RuntimeEnvironment.getApplication();
        UserProfileActivity.start(app, account);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    @Before
    public void signInAlice() {
        signIn("bob", "alice");
    }

    @Test
    public void addThenRemoveFriendAlsoDropsTheChat() {
        UserProfileActivity activity = open("bob");
        // Opening the chat first gives bob a recent contact, which removing the friend then has to
        // drop.
        activity.findViewById(R.id.friend_chat).performClick();
        activity.findViewById(R.id.friend_profile_add).performClick();
        // Service callbacks are posted to the main looper and run only when it is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(NIMClient.getService(FriendService.class).isMyFriend("bob"));
        assertEquals("添加好友成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_profile_remove).getVisibility());

        activity.findViewById(R.id.friend_profile_remove).performClick();
        // Removal waits for the confirm dialog, so nothing is removed until OK is clicked.
        clickDialogButton(activity.getString(android.R.string.ok));
        ShadowLooper.idleMainLooper();
        assertFalse(NIMClient.getService(FriendService.class).isMyFriend("bob"));
        assertFalse(FriendCache.getFriends().contains("bob"));
        assertEquals(activity.getString(R.string.remove_friend_success), ShadowToast.getTextOfLatestToast());
        // After a removal the screen closes itself.
        assertTrue(activity.isFinishing());
        final List<RecentContact> recents = new ArrayList<>();
        // The recent contacts arrive through a callback on the main looper, so the list is filled
        // only by the idle that follows.
        NIMClient.getService(MsgService.class).queryRecentContacts().setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
            @Override
            public void onResult(int code, List<RecentContact> result, Throwable exception) {
                recents.addAll(result);
            }
        });
        ShadowLooper.idleMainLooper();
        for (RecentContact recent : recents) {
            assertFalse("bob".equals(recent.getContactId()));
        }
    }

    @Test
    public void remarkOfAFriendIsSetAndShown() {
        // carol has to be known before alice adds her, and signing in alice last keeps alice as
        // the current user.
        signIn("carol", "alice");
        UserProfileActivity activity = open("carol");
        activity.findViewById(R.id.friend_profile_add).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.user_remark).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) find(dialog.getWindow().getDecorView(), android.widget.EditText.class::isInstance)).setText("Caro");
        clickDialogButton(activity.getString(android.R.string.ok));
        ShadowLooper.idleMainLooper();
        assertEquals("Caro", NimUserInfoCache.getInstance().getAlias("carol"));
        // The remark row shows the profile_remark label followed by the alias.
        assertEquals(activity.getString(R.string.profile_remark) + "Caro",
                ((android.widget.TextView) activity.findViewById(R.id.user_remark)).getText().toString());

        // Opened again, the dialog starts with the remark, so OK keeps it.
        activity.findViewById(R.id.user_remark).performClick();
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText edit = (android.widget.EditText) find(dialog.getWindow().getDecorView(), android.widget.EditText.class::isInstance);
        assertEquals("Caro", edit.getText().toString());
        clickDialogButton(activity.getString(android.R.string.ok));
        ShadowLooper.idleMainLooper();
        assertEquals("Caro", NimUserInfoCache.getInstance().getAlias("carol"));
    }

    @Test
    public void avatarTapShowsItBig() throws Exception {
        // An 8 by 8 PNG gives a width that the check below can recognise.
        File file = File.createTempFile("bob", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signIn("bob");
        // The avatar is set while bob is signed in, so it is bob's user info that changes.
        NIMClient.getService(UserService.class).updateUserInfo(
                Collections.<UserInfoFieldEnum, Object>singletonMap(UserInfoFieldEnum.AVATAR, Uri.fromFile(file).toString()));
        signIn("alice");
        UserProfileActivity activity = open("bob");
        activity.findViewById(R.id.user_head).performClick();
        WatchBiggerHeadImageActivity big = Robolectric.buildActivity(WatchBiggerHeadImageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The image loads asynchronously, and the width check ties the shown bitmap to the 8-pixel
        // file.
        await(() -> big.headImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) big.headImage.getDrawable()).getBitmap().getWidth() == 8);
    }

    @Test
    public void failedAddShowsTheCodeAndKeepsTheAddButton() {
        // nobody is not among the accounts that were signed in, and the test expects the add to
        // fail with code 404 in the toast.
        UserProfileActivity activity = open("nobody");
        activity.findViewById(R.id.friend_profile_add).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("on failed:404", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_profile_add).getVisibility());
    }

    @Test
    public void extraInfoFromTheServerShowsPhotosThatOpenTheViewer() {
        // The photos are given to the server as one comma-separated string, and the screen is
        // expected to show them as two pictures.
        app.profiles.computeIfAbsent("bob", a -> new java.util.concurrent.ConcurrentHashMap<>()).put("photos", "http://p/1.jpg,http://p/2.jpg");
        UserProfileActivity activity = open("bob");
        // The test waits for loading to turn false before it reads pictures.
        await(() -> !activity.loading);
        assertEquals(2, activity.pictures.size());
        ((android.view.ViewGroup) activity.findViewById(R.id.user_photos)).getChildAt(1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The index of the tapped child, 1 for the second photo, is passed as position.
        assertEquals(1, viewer.getIntExtra("position", -1));
    }
}
