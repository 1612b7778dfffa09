/*
 * Completes a server logout. On success it runs MainActivity.logout, closes the settings activity
 * and logs out of NIM; on failure it shows the server's error text.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.main.activity.MainActivity;
import com.cyraren.smart.util.Utils;
import com.cyraren.smart.common.http.Callbacks;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

/**
 * 退出登录回调
 */
class LogoutCallback implements Callbacks.ResultCallback {
    final UserProfileSettingActivity activity;

    LogoutCallback(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        handleLogout((Void) result);
    }

    private void handleLogout(Void v) {
        MainActivity.logout(activity, true);
        activity.finish();
        // finish() only schedules the activity's destruction, so the NIM logout still runs after
        // it.
        NIMClient.getService(AuthService.class).logout();
    }

    @Override
    public void onFailed(String code, String errorMsg) {
        Utils.showLongToast(activity, errorMsg);
    }
}
