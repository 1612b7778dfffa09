/*
 * Runs after the avatar image upload returns its URL and sends that URL to two stores: the NIM
 * profile through AvatarCloudCallback and the app server through AvatarLocalCallback. Both
 * requests start without waiting on each other.
 */
package com.cyraren.smart.contact.activity;

import android.text.TextUtils;
import android.widget.Toast;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.helper.EduInfoSubmitter;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;

class AvatarUploadCallback extends RequestCallbackWrapper<String> {
    final UserProfileSettingActivity activity;

    AvatarUploadCallback(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, String url, Throwable exception) {
        // Success needs both code 200 and a non-empty URL; an empty URL is handled like a failed
        // upload, and the update ends here.
        if (code == 200 && !TextUtils.isEmpty(url)) {
            LogUtil.i(activity.TAG, "upload avatar success, url =" + url);
            EduInfoSubmitter.updateNimInfo(UserInfoFieldEnum.AVATAR, url, new AvatarCloudCallback(this));
            EduInfoSubmitter.updateServerInfo(activity.nimUserInfo, "head", url, activity.userExtInfo, new AvatarLocalCallback(this));
        } else {
            Toast.makeText(activity, R.string.user_info_update_failed, Toast.LENGTH_SHORT).show();
            activity.onAvatarUpdateFinished();
        }
    }
}
