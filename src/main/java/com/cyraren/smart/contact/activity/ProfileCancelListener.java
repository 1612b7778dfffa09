/*
 * Dialog cancel listener that reports through showUpdateMessage that the profile update was
 * cancelled; it does not stop any request already sent.
 */
package com.cyraren.smart.contact.activity;

import android.content.DialogInterface;

import com.cyraren.smart.R;

/**
 * 信息更新取消
 */
class ProfileCancelListener implements DialogInterface.OnCancelListener {
    final UserProfileSettingActivity activity;

    ProfileCancelListener(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.showUpdateMessage(R.string.user_info_update_cancel);
    }
}
