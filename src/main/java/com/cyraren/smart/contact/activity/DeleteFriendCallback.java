/*
 * Handles the result of the delete-friend request started by DeleteFriendDialogListener, and
 * reaches the profile activity through that listener. On success it dismisses the progress dialog
 * and shows a toast. It then removes the recent contact and the FriendCache entry for the
 * activity's account, notifies the activity and closes it. Failures only dismiss the dialog, and
 * onFailed also shows a toast for the code.
 */
package com.cyraren.smart.contact.activity;

import android.widget.Toast;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.helper.FriendCache;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.RequestCallback;

class DeleteFriendCallback implements RequestCallback {
    final DeleteFriendDialogListener parent;

    DeleteFriendCallback(DeleteFriendDialogListener parent) {
        this.parent = parent;
    }

    public void handleRemoveFriendSuccess(Void result) {
        DialogMaker.dismissProgressDialog();
        Toast.makeText(parent.activity, R.string.remove_friend_success, Toast.LENGTH_SHORT).show();
        parent.activity.removeRecentContact(parent.activity.account);
        FriendCache.removeFriend(parent.activity.account);
        parent.activity.onFriendRemoved();
        // finish() comes last, after every call that reads parent.activity.account.
        parent.activity.finish();
    }

    public void onException(Throwable throwable) {
        DialogMaker.dismissProgressDialog();
    }

    public void onFailed(int i) {
        DialogMaker.dismissProgressDialog();
        if(i == 408) {
            Toast.makeText(parent.activity, R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(parent.activity, "on failed:" + i, Toast.LENGTH_SHORT).show();
        }

    }

    public void onSuccess(Object result) {
        this.handleRemoveFriendSuccess((Void)result);
    }
}
