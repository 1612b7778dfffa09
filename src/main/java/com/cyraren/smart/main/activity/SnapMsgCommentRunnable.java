/*
 * Shows the comments page for a snap message: with no message it shows a toast and finishes the
 * activity; otherwise it switches in a new comments fragment and keeps it on the activity.
 */
package com.cyraren.smart.main.activity;

import com.cyraren.smart.main.fragment.CommentsFragment;
import com.cyraren.smart.util.Utils;

class SnapMsgCommentRunnable implements Runnable {
    final SnapMsgCommentActivity activity;
    SnapMsgCommentRunnable(SnapMsgCommentActivity commentActivity) {
        activity = commentActivity;
    }

    @Override
    public void run() {
        if (activity.snapMsg == null) {
            Utils.showLongToast(activity,"获取信息失败");
            activity.finish();
        } else {
            activity.commentsFragment = (CommentsFragment) activity.switchContent(activity.createCommentsFragment());
        }
    }
}
