/*
 * Finishes saving the profile photo list to the app server. On code 200 it stores the joined URL
 * string on userExtInfo, leaves edit mode, clears photosChanged, hides the save button and
 * redraws. Otherwise it shows an error toast, and the edit state stays as it was.
 */
package com.cyraren.smart.contact.activity;

import android.view.View;

import com.cyraren.smart.R;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

class PhotoUploadCallback extends RequestCallbackWrapper<Void> {
    final ProfileUpdateHandler parent;
    final StringBuilder photoUrls;

    PhotoUploadCallback(ProfileUpdateHandler parent, StringBuilder photoUrls) {
        this.parent = parent;
        this.photoUrls = photoUrls;
    }

    @Override
    public void onResult(int code, Void result, Throwable exception) {
        if (code == 200) {
            DialogMaker.dismissProgressDialog();
            parent.activity.editing = false;
            parent.activity.photosChanged = false;
            // photoUrls is the same comma-joined builder that was sent, so the cached info matches
            // what the server received.
            parent.activity.userExtInfo.setPhotos(photoUrls.toString());
            parent.activity.editButton.setText(parent.activity.getString(R.string.edit));
            parent.activity.saveButton.setVisibility(View.GONE);
            parent.activity.showUserExtInfo();
        } else {

            DialogMaker.dismissProgressDialog();
            Utils.showShortToast(parent.activity, "信息提交失败");
        }
    }
}
