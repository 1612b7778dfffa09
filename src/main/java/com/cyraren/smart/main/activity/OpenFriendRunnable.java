/*
 * Opens FriendActivity with the given intent after setting the shared static flag
 * MainActivity.friendPageOpened, the same flag the toolbar friend button sets.
 */
package com.cyraren.smart.main.activity;

import android.content.Intent;

import com.cyraren.smart.friend.activity.FriendActivity;

class OpenFriendRunnable implements Runnable {
    final MainActivity activity;
    final Intent intent;
    OpenFriendRunnable(MainActivity mainActivity, Intent intent1) {
        activity = mainActivity;
        intent = intent1;
    }
    @Override
    public void run() {
        MainActivity.friendPageOpened = true;
        FriendActivity.start(activity, intent);
    }
}
