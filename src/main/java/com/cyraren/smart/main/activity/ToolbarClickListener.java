/*
 * Handles main toolbar clicks by view id. The head opens the user's profile settings, the friend
 * button opens the friend page and the tips button opens recent news. Before opening their page,
 * the friend and tips buttons set their static counter to zero and refresh the red dots.
 */
package com.cyraren.smart.main.activity;

import android.view.View;

import com.cyraren.smart.R;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.activity.UserProfileSettingActivity;
import com.cyraren.smart.friend.activity.FriendActivity;

class ToolbarClickListener implements View.OnClickListener {

    final MainActivity activity;
    ToolbarClickListener(MainActivity active) {
        activity = active;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_head:
                UserProfileSettingActivity.start(activity, SessionConfig.getAccount());
                break;

            case R.id.toolbar_btn_friend:
                // The counter is set to zero first so the red dot refresh that follows sees no new
                // friends.
                MainActivity.newFriendCount = 0;
                activity.updateRedDots();
                // Setting the flag here matches OpenFriendRunnable, which sets it before opening
                // the same page.
                MainActivity.friendPageOpened = true;
                FriendActivity.start(activity);
                break;

            case R.id.toolbar_btn_tips:
                if (MainActivity.newTipsCount != 0) {
                    MainActivity.newTipsCount = 0;
                    activity.updateRedDots();
                    RecentNewsActivity.start(activity);
                    break;
                }
                MainActivity.newTipsCount = 0;
                activity.updateRedDots();
                RecentNewsActivity.start(activity);
                break;

            default:
                break;
        }
    }
}
