/*
 * Receives the result of saving the avatar URL to the app's own server under the "head" field; it
 * only logs the outcome, because AvatarCloudCallback ends the update.
 */
package com.cyraren.smart.contact.activity;

import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

/**
 * 头像更新
 */
class AvatarLocalCallback extends RequestCallbackWrapper<Void> {
    final AvatarUploadCallback parent;

    AvatarLocalCallback(AvatarUploadCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(int code, Void result, Throwable exception) {
        if (code == 200) {
            LogUtil.d(parent.activity.TAG, "用户头像本地服务器更新成功");
        } else {
            LogUtil.d(parent.activity.TAG, "用户头像本地服务器更新失败 出错码:" + code);
        }
    }
}
