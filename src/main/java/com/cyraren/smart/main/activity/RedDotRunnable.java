/*
 * Sets the toolbar friend and tips icons to their red dot versions while the static new friend or
 * new tips counters are above zero, and to plain icons otherwise.
 */
package com.cyraren.smart.main.activity;

import com.cyraren.smart.R;

class RedDotRunnable implements Runnable {
    final MainActivity activity;
    RedDotRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }
    @Override
    public void run() {
        // Either button may still be null, in which case that button is skipped.
        if (activity.friendButton != null) {
            activity.friendButton.setImageResource(MainActivity.newFriendCount > 0 ? R.drawable.btn_friend_with_reddot : R.drawable.btn_friend);
        }

        if (activity.tipsButton != null) {
            activity.tipsButton.setImageResource(MainActivity.newTipsCount > 0 ? R.drawable.btn_tips_with_reddot : R.drawable.btn_tips);
        }

    }
}
