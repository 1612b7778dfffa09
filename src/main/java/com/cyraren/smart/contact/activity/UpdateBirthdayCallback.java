/*
 * Handles the NIM result of a birthday change. On 200 it tells the activity and then copies the
 * birthday string to the app server with BirthdaySyncCallback. On 408 it shows a failure toast;
 * other codes only close the progress dialog.
 */
package com.cyraren.smart.contact.activity;

import android.widget.Toast;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.helper.EduInfoSubmitter;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

import java.io.Serializable;

class UpdateBirthdayCallback extends RequestCallbackWrapper {
    final UserProfileSettingActivity activity;
    final Serializable birthday;

    UpdateBirthdayCallback(UserProfileSettingActivity activity, Serializable birthdayStr) {
        this.activity = activity;
        this.birthday = birthdayStr;
    }

    @Override
    public void onResult(int code, Object result, Throwable exception) {
        DialogMaker.dismissProgressDialog();
        if (code == 200) {
            activity.onBirthdayUpdated();
            // The birthday is held as a Serializable but must be a String here, or the cast fails.
            EduInfoSubmitter.updateServerInfo(activity.nimUserInfo, "birthday", ((String) birthday), activity.userExtInfo, new BirthdaySyncCallback(this));
        } else if (code == 408) {
            Toast.makeText(activity, R.string.user_info_update_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
