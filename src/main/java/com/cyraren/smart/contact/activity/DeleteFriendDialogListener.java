/*
 * Acts on the confirm dialog for removing a friend. Cancel does nothing. OK shows a progress
 * dialog, asks FriendService to delete the profile's account and hands the result to
 * DeleteFriendCallback, which dismisses that dialog.
 */
package com.cyraren.smart.contact.activity;

import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialogHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendService;

class DeleteFriendDialogListener implements EasyAlertDialogHelper.OnDialogActionListener {
    final UserProfileActivity activity;

    DeleteFriendDialogListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    public void doCancelAction() {
    }

    public void doOkAction() {
        DialogMaker.showProgressDialog(activity, "", true);
        (NIMClient.getService(FriendService.class)).deleteFriend(activity.account).setCallback(new DeleteFriendCallback(this));
    }
}
