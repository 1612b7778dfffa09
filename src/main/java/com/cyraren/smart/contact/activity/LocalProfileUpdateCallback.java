/*
 * Receives the result of sending the changed value to the app's own server after the SDK update.
 * It only logs: a success line for code 200, or the failing code otherwise, with nothing shown to
 * the user.
 */
package com.cyraren.smart.contact.activity;

import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

class LocalProfileUpdateCallback extends RequestCallbackWrapper<Void> {
    final ProfileUpdateCallback parent;

    LocalProfileUpdateCallback(ProfileUpdateCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(int code, Void result, Throwable exception) {
        if (code == 200) {
            LogUtil.d("更新昵称", "用户昵称本地服务器更新成功");
        } else {
            LogUtil.d("更新昵称", "用户昵称本地服务器更新失败 出错码:" + code);
        }
    }
}
