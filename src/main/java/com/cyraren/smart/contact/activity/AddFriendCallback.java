/*
 * Receives the result of an add-friend request made from the profile screen. Every outcome first
 * dismisses the progress dialog. Success refreshes the activity's friend views and shows a toast
 * whose wording depends on the verify type. onFailed shows the network-unavailable message for
 * code 408 and the raw code otherwise, while onException shows nothing.
 */
package com.cyraren.smart.contact.activity;

import android.widget.Toast;

import com.cyraren.smart.R;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.friend.constant.VerifyType;

class AddFriendCallback implements RequestCallback {
    final UserProfileActivity activity;
    final VerifyType verifyType;

    AddFriendCallback(UserProfileActivity activity, VerifyType verifyType) {
        this.activity = activity;
        this.verifyType = verifyType;
    }

    public void handleAddFriendSuccess(Void result) {
        DialogMaker.dismissProgressDialog();
        activity.updateFriendViews();
        // DIRECT_ADD gets the toast for a finished add; any other verify type gets the toast for a
        // sent request.
        if(VerifyType.DIRECT_ADD == verifyType) {
            Toast.makeText(activity, "添加好友成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "添加好友请求发送成功", Toast.LENGTH_SHORT).show();
        }

    }

    public void onException(Throwable throwable) {
        DialogMaker.dismissProgressDialog();
    }

    public void onFailed(int i) {
        DialogMaker.dismissProgressDialog();
        if(i == 408) {
            Toast.makeText(activity, R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "on failed:" + i, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The SDK hands over an untyped result, which is cast to Void and forwarded to the success
     * handler.
     */
    public void onSuccess(Object result) {
        this.handleAddFriendSuccess((Void)result);
    }
}
