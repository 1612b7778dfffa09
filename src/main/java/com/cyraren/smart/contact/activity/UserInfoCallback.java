/*
 * Receives the user's NIM profile, stores it on the activity as nimUserInfo and shows it. Failures
 * and exceptions show a toast with the code or exception appended to a resource message.
 */
package com.cyraren.smart.contact.activity;

import android.widget.Toast;

import com.cyraren.smart.R;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

class UserInfoCallback implements RequestCallback {
    final UserProfileSettingActivity activity;

    UserInfoCallback(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object param) {
        handleUserInfo((NimUserInfo) param);
    }

    private void handleUserInfo(NimUserInfo param) {
        // The avatar, birthday and photo updates pass nimUserInfo to
        // EduInfoSubmitter.updateServerInfo, so it should be loaded before they run.
        activity.nimUserInfo = param;
        activity.showNimUserInfo();
    }

    @Override
    public void onFailed(int code) {
        Toast.makeText(activity, activity.getResources().getString(R.string.get_userInfo_from_remote_failed) + code,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(Throwable exception) {
        Toast.makeText(activity,
                activity.getResources().getString(R.string.get_userInfo_from_remote_exception) + exception,
                Toast.LENGTH_SHORT).show();
    }
}
