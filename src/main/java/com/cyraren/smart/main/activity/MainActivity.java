/*
 * Home screen whose toolbar red dots come from two static counters. newTipsCount is set by each
 * event of the recent-news observer, and newFriendCount is summed from friend-change
 * notifications. onCreate registers the friend observer and posts deferred work a second later.
 * That work binds RecentNewsService, runs the update check and starts a token refresh that repeats
 * every thirty minutes on the same Handler. Intents reaching the screen through onCreate or
 * onNewIntent can close it (and end the process) or open the friend page. onDestroy drops pending
 * posts and undoes the registrations and the binding.
 */
package com.cyraren.smart.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.R;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.common.system.AppVersionUtils;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.main.service.RecentNewsService;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.FriendServiceObserve;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 首页：工具栏（头像、好友、提醒）、红点、每日更新检查和定时刷新 token
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String EXTRA_APP_QUIT = "APP_QUIT";
    private static final String EXTRA_OPEN_FRIEND = "OPEN_FRIEND";
    /**
     * 1000 ms after onCreate, so the deferred work starts only once the screen is up.
     */
    private static final long DEFERRED_DELAY = 1000L;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes between token refreshes.
     */
    private static final long SCHEDULE_INTERVAL = 30 * 60 * 1000L;

    /**
     * Static, so the counts outlive one instance and are shared with the other classes of this
     * package; onResume clears friendPageOpened, so friend notifications count again once the home
     * screen is in front.
     */
    static boolean friendPageOpened;
    static int newFriendCount;
    static int newTipsCount;

    ImageView friendButton;
    ImageView tipsButton;
    RecentNewsService recentNewsService;
    /**
     * Package-visible; onDestroy unregisters it from recentNewsService only when that field is
     * non-null.
     */
    final Observer<Integer> recentNewsObserver = new Observer<Integer>() {
        @Override
        public void onEvent(Integer count) {
            newTipsCount = count;
            updateRedDots();
        }
    };

    /** New friends count towards the friend red dot unless the friend page was opened. */
    private final Observer<FriendChangedNotify> friendObserver = new Observer<FriendChangedNotify>() {
        @Override
        public void onEvent(FriendChangedNotify notify) {
            // A notification adds its whole added-or-updated list, updated friends included;
            // notifications of 1 and then 3 friends raise newFriendCount by 4.
            if (!friendPageOpened && notify.getAddedOrUpdatedFriends() != null) {
                newFriendCount += notify.getAddedOrUpdatedFriends().size();
                updateRedDots();
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread; onDestroy removes them all.
     */
    private final Handler handler = new Handler();
    private ServiceConnection recentNewsConnection;

    /**
     * Clears the session and brings the home screen back to close; with quit the process ends too.
     */
    public static void logout(Context context, boolean quit) {
        // NEW_TASK lets a non-activity context start this, and CLEAR_TOP removes screens above the
        // home screen in its task. The Intent then reaches handleIntent, where EXTRA_APP_QUIT
        // being present, whatever its value, makes the screen finish.
        SessionConfig.clear();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_APP_QUIT, quit);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        friendButton = (ImageView) findViewById(R.id.toolbar_btn_friend);
        tipsButton = (ImageView) findViewById(R.id.toolbar_btn_tips);
        ToolbarClickListener toolbarListener = new ToolbarClickListener(this);
        findViewById(R.id.toolbar_head).setOnClickListener(toolbarListener);
        friendButton.setOnClickListener(toolbarListener);
        tipsButton.setOnClickListener(toolbarListener);
        // Registered with true here and unregistered with false in onDestroy; the two calls must
        // stay paired.
        NIMClient.getService(FriendServiceObserve.class).observeFriendChangedNotify(friendObserver, true);
        // Draws the dots from counts that may remain from an earlier instance, since the counters
        // are static.
        updateRedDots();
        handler.postDelayed(new DeferredWorkRunnable(this), DEFERRED_DELAY);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest Intent instead of the one that
        // first launched the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        friendPageOpened = false;
    }

    private void handleIntent(Intent intent) {
        // The test is for presence, so a logout with quit false still finishes the screen; quit
        // true also posts the process kill, which runs after this call returns.
        if (intent.hasExtra(EXTRA_APP_QUIT)) {
            boolean quit = intent.getBooleanExtra(EXTRA_APP_QUIT, false);
            finish();
            if (quit) {
                handler.post(new ProcessKillRunnable(this));
            }
        } else if (intent.getBooleanExtra(EXTRA_OPEN_FRIEND, false)) {
            // Posted, so the friend page opens after the current lifecycle callback has finished.
            handler.post(new OpenFriendRunnable(this, intent));
        }
    }

    void updateRedDots() {
        // runOnUiThread lets observers call this from any thread; on the UI thread it runs at
        // once.
        runOnUiThread(new RedDotRunnable(this));
    }

    /**
     * Runs once the screen is up: binds the recent-news service, the daily check and the schedule.
     */
    void doDeferredWork() {
        // Kept so that onDestroy can unbind; it stays null if the screen is destroyed before the
        // deferred work runs, which onDestroy checks.
        recentNewsConnection = new RecentNewsServiceConnection(this);
        bindService(new Intent(this, RecentNewsService.class), recentNewsConnection, Context.BIND_AUTO_CREATE);
        handler.post(new DailyCheckRunnable(this));
        handler.post(new ScheduledWorkRunnable(this));
    }

    /**
     * Keeps the session token fresh, again every SCHEDULE_INTERVAL.
     */
    void doScheduledWork() {
        // No refresh without a signed-in account, but the next run is still posted, so refreshing
        // resumes within thirty minutes of a login.
        if (!TextUtils.isEmpty(SessionConfig.getAccount())) {
            JoyCommClient.getInstance().refreshToken();
        }
        // Each run posts the next one, a chain that ends only when onDestroy removes the Handler's
        // callbacks.
        handler.postDelayed(new ScheduledWorkRunnable(this), SCHEDULE_INTERVAL);
    }

    /**
     * The once-a-day update check; records today so that it runs again only tomorrow.
     */
    void runDailyCheck() {
        // The date is saved before the request, so a failed check still counts for today;
        // Locale.US keeps the digits ASCII.
        AccountStorage.saveLastCheckDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        JoyCommClient2.getInstance().checkUpdate(AppVersionUtils.getVersionCode(this), new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                JSONArray versionInfo = (JSONArray) response;
                // The response is read as an array with the version at index 0 and the change log
                // at index 2. An array with fewer than three elements, or a finishing screen,
                // shows no dialog.
                if (versionInfo != null && versionInfo.size() > 2 && !isFinishing()) {
                    showUpdateDialog(versionInfo.getString(0), versionInfo.getString(2));
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                LogUtil.d(TAG, "update check: " + errorCode + " " + errorMsg);
            }
        });
    }

    private void showUpdateDialog(String version, String changeLog) {
        EasyAlertDialog dialog = new EasyAlertDialog(this);
        dialog.setTitle("新版本 " + version);
        dialog.setMessage("更新内容：\n" + changeLog);
        // The positive button is labelled cancel and only dismisses; the negative button, labelled
        // update, gets the version and the dialog.
        dialog.addPositiveButton("取消", getResources().getColor(R.color.gray_white), 16.0F, new DismissDialogListener(this, dialog));
        dialog.addNegativeButton("更新", getResources().getColor(R.color.theme_color), 16.0F, new UpdateClickListener(this, version, dialog));
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable, the scheduled chain included, so none runs on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        NIMClient.getService(FriendServiceObserve.class).observeFriendChangedNotify(friendObserver, false);
        if (recentNewsService != null) {
            recentNewsService.register(recentNewsObserver, false);
        }
        if (recentNewsConnection != null) {
            unbindService(recentNewsConnection);
        }
        super.onDestroy();
    }
}
