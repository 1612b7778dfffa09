/*
 * Save button handler for the profile edit screen, with checks in order: no network shows a toast,
 * a blank nickname shows a toast, and anything else passes the trimmed text to saveValue.
 */
package com.cyraren.smart.contact.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cyraren.smart.R;
import com.netease.nim.uikit.common.util.sys.NetworkUtil;

class ProfileEditSaveClickListener implements View.OnClickListener {
    final UserProfileEditActivity activity;

    ProfileEditSaveClickListener(UserProfileEditActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // check net work
        if (!NetworkUtil.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
        } else if (activity.editType == 1
                && TextUtils.isEmpty(activity.editText.getText().toString().trim())) {
            Toast.makeText(activity, R.string.nickname_empty, Toast.LENGTH_SHORT).show();
        } else {
            activity.saveValue(activity.editText.getText().toString().trim());
        }
    }
}
