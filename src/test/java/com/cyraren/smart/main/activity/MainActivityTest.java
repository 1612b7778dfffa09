/*
 * Tests the home screen against the local server without the shared base class. Setup starts the
 * server, sets alice as the account with no token and prepares the recent-news service. The tests
 * cover the toolbar's words and its red dots for news and new friends. They also cover the work
 * run after start that binds the news service, refreshes the token and offers an update download,
 * the once-a-day check, and intents that open the friend page or log out. texts flattens a view
 * tree's text, and drawableOf reports which resource a button's image came from.
 */
package com.cyraren.smart.main.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.R;
import com.cyraren.smart.ServerTestSupport;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.friend.activity.FriendActivity;
import com.cyraren.smart.main.ServerTestBase;
import com.cyraren.smart.main.update.DownloadServices;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.AppApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
        SessionConfig.setAccount("alice");
        // No token is stored at start; the deferred work must fetch one from the server, which the
        // second test checks.
        SessionConfig.setToken(null);
        ServerTestSupport.recentNewsServiceForBinding();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int drawableOf(ImageView view) {
        // Compares icons by the resource they were created from rather than by bitmap.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeScreenShowsToolbarWordsAndRedDots() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_head).getVisibility());
        // The toolbar alone: the app name and a word over each of its two buttons.
        assertEquals("Joy\n好友\n消息\n", texts(activity.findViewById(android.R.id.content)));
        assertEquals("好友\n", texts((View) activity.friendButton.getParent()));
        assertEquals("消息\n", texts((View) activity.tipsButton.getParent()));

        assertEquals(R.drawable.btn_tips, drawableOf(activity.tipsButton));
        // Calls the observer directly with a count of 3, as the news service would; a count above
        // zero must switch the icon to the red-dot one.
        activity.recentNewsObserver.onEvent(3);
        // The icon change is posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_tips_with_reddot, drawableOf(activity.tipsButton));

        NIMClient.getService(AuthService.class).login(new LoginInfo("bob", "t"));
        NIMClient.getService(AuthService.class).login(new LoginInfo("alice", "t"));
        // Alice adds bob directly, so the home screen counts one new friend and shows the friend
        // dot.
        NIMClient.getService(FriendService.class).addFriend(new AddFriendData("bob", VerifyType.DIRECT_ADD, ""));
        shadowOf(Looper.getMainLooper()).idle();
        // newFriendCount is static, so it holds across activities and tests.
        assertEquals(1, MainActivity.newFriendCount);
        assertEquals(R.drawable.btn_friend_with_reddot, drawableOf(activity.friendButton));
        // Opening the friend page resets both the count and the icon.
        activity.friendButton.performClick();
        assertEquals(0, MainActivity.newFriendCount);
        assertEquals(R.drawable.btn_friend, drawableOf(activity.friendButton));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendActivity.class.getName(), next.getComponent().getClassName());

        // The friend list shows the IM's friends each time it shows, one added from the other side too.
        ActivityController<FriendActivity> friends = Robolectric.buildActivity(FriendActivity.class, next).setup();
        ListView list = friends.get().findViewById(R.id.friend_list);
        int count = list.getAdapter().getCount();
        // Zoe adds alice from her own session, then alice logs back in; the pause and resume make
        // the list reload.
        NIMClient.getService(AuthService.class).login(new LoginInfo("zoe", "t"));
        NIMClient.getService(FriendService.class).addFriend(new AddFriendData("alice", VerifyType.DIRECT_ADD, ""));
        NIMClient.getService(AuthService.class).login(new LoginInfo("alice", "t"));
        friends.pause().resume();
        // Index count is the first position after the friends that were listed before zoe's add.
        assertEquals("zoe", list.getAdapter().getItem(count));
    }

    @Test
    public void deferredWorkBindsNewsRefreshesTokenAndOffersTheUpdate() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The deferred work runs after a delay; advancing the main looper two seconds starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(activity.recentNewsService);

        AppApi api = server.area(AppApi.class);
        // Done only when the update dialog has shown and the token the app stored matches alice's
        // session on the server.
        await(() -> ShadowDialog.getLatestDialog() != null && api.sessions.containsKey("alice")
                && api.sessions.get("alice").token.equals(AccountStorage.getToken()));
        // The update check records the date on which it ran.
        assertFalse(AccountStorage.getLastCheckDate().isEmpty());

        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(texts(dialog).contains("新版本 1.1"));
        ServerTestBase.clickDialogButton("更新");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent download = shadowOf(activity).getNextStartedService();
        // The activity may start other services first, so the loop skips ahead to the download
        // service's intent.
        while (!download.getComponent().getClassName().equals(DownloadServices.class.getName())) {
            download = shadowOf(activity).getNextStartedService();
        }
        assertEquals(System.getProperty("smart.server.url") + "/app/download/1.1", download.getStringExtra("newApkdownloadUrl"));

        File apk = new File(download.getStringExtra("downloadNewApkPath"));
        // Runs the service with the intent the activity built; it writes the file to the path
        // given in that intent.
        Robolectric.buildService(DownloadServices.class, download).create().startCommand(0, 1);
        await(apk::exists);
        await(() -> apk.length() > 0);
        // The downloaded content names the new version.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("1.1"));
    }

    @Test
    public void dailyCheckRunsOncePerDay() throws Exception {
        // With the server at version code 1, the checks find no newer version.
        server.area(AppApi.class).latestVersionCode = 1;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored date in the past makes the first run do the check and store today's date.
        AccountStorage.saveLastCheckDate("2000-01-01");
        new DailyCheckRunnable(activity).run();
        String today = AccountStorage.getLastCheckDate();
        assertFalse("2000-01-01".equals(today));
        // The marker suffix shows whether the second run writes the date again; it must not.
        AccountStorage.saveLastCheckDate(today + "x");
        new DailyCheckRunnable(activity).run();
        assertEquals(today + "x", AccountStorage.getLastCheckDate());
    }

    @Test
    public void receivedIntentsOpenFriendsOrLogOut() {
        // The OPEN_FRIEND extra makes the home screen open the friend page as it starts.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("OPEN_FRIEND", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // friendPageOpened is static and records that the friend page was opened.
        assertTrue(MainActivity.friendPageOpened);
        assertEquals(FriendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AccountStorage.saveAccount("alice");
        // Logging out clears the stored account and the session account, then starts an activity
        // whose intent is read back below.
        MainActivity.logout(activity, false);
        assertEquals("", AccountStorage.getAccount());
        assertEquals(null, SessionConfig.getAccount());
        // The intent was started from the application, so it is read from the application's
        // shadow.
        Intent quit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Handing that intent back to the running home screen makes it finish.
        activity.onNewIntent(quit);
        assertTrue(activity.isFinishing());
    }

    /**
     * Walks the tree depth first and adds each TextView's text, buttons included, followed by a
     * newline.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
