/*
 * Logs the outcome of the app-server birthday sync that UpdateBirthdayCallback starts after the
 * NIM update succeeds; code 200 is success, and neither branch changes the UI.
 */
package com.cyraren.smart.contact.activity;

import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

/**
 * 更新生日回调
 */
class BirthdaySyncCallback extends RequestCallbackWrapper<Void> {
    final UpdateBirthdayCallback parent;

    BirthdaySyncCallback(UpdateBirthdayCallback parent) {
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
