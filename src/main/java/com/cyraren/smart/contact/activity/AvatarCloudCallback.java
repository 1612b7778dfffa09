/*
 * Handles the result of pushing a new avatar URL to the NIM user-info service, the second step of
 * the avatar flow that AvatarUploadCallback starts; it reports the outcome with a toast.
 */
package com.cyraren.smart.contact.activity;

import android.widget.Toast;

import com.cyraren.smart.R;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

class AvatarCloudCallback extends RequestCallbackWrapper<Void> {
    final AvatarUploadCallback parent;

    AvatarCloudCallback(AvatarUploadCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(int code, Void result, Throwable exception) {
        // 200 is the success code; any other code counts as a failure.
        if (code == 200) {
            Toast.makeText(parent.activity, R.string.head_update_success, Toast.LENGTH_SHORT).show();
            // The avatar update is finished on success and on failure.
            parent.activity.onAvatarUpdateFinished();
        } else {
            LogUtil.d(parent.activity.TAG, "用户头像云信服务器更新失败");
            Toast.makeText(parent.activity, R.string.head_update_failed, Toast.LENGTH_SHORT).show();
            parent.activity.onAvatarUpdateFinished();
        }
    }
}
