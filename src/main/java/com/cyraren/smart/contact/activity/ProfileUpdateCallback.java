/*
 * Handles the SDK result of a profile field update, and the progress dialog closes in every case.
 * Code 200 notifies the activity and then submits the same value to the app's server through
 * EduInfoSubmitter. Code 408 shows a failure toast, and other codes show nothing.
 */
package com.cyraren.smart.contact.activity;

import android.widget.Toast;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.helper.EduInfoSubmitter;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

import java.io.Serializable;

class ProfileUpdateCallback extends RequestCallbackWrapper<Void> {
    final UserProfileEditActivity activity;
    final Serializable serializableValue;

    ProfileUpdateCallback(UserProfileEditActivity activity, Serializable serializable) {
        this.activity = activity;
        this.serializableValue = serializable;
    }

    @Override
    public void onResult(int code, Void result, Throwable exception) {
        DialogMaker.dismissProgressDialog();
        if (code == 200) {
            activity.onUpdateSuccess();
            // Only edit type 1 maps to the "nick" key, and other types submit an empty key. The
            // stored value must be a String for the cast to succeed.
            String infoKey = activity.editType == 1 ? "nick" : "";
            EduInfoSubmitter.submit(activity.account, infoKey, (String) serializableValue, activity.token, new LocalProfileUpdateCallback(this));
        } else if (code == 408) {
            Toast.makeText(activity, R.string.user_info_update_failed, Toast.LENGTH_SHORT).show();
        }

    }
}
