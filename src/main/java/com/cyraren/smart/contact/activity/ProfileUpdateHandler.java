/*
 * Message handler through which the profile settings activity's callbacks report back by code.
 * Code 9 carries a new version and shows the update dialog, and 10 puts one uploaded photo into
 * its slot. Code 11 joins all photo URLs and saves them to the server, and 12 reports a failed
 * photo upload. Other codes are ignored.
 */
package com.cyraren.smart.contact.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.helper.EduInfoSubmitter;
import com.cyraren.smart.contact.profile.model.ProfilePhoto;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog;

class ProfileUpdateHandler extends Handler {
    final UserProfileSettingActivity activity;
    ProfileUpdateHandler(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle;
        switch (msg.what) {
            case 9:
                DialogMaker.dismissProgressDialog();
                bundle = msg.getData();
                String version = bundle.getString("updateVersion");
                String VersionChangeLog = bundle.getString("updateContent");
                // The dialog appears only when both the version and the change log are present;
                // the progress dialog is closed in either case.
                if (!TextUtils.isEmpty(VersionChangeLog) && !TextUtils.isEmpty(version)) {
                    EasyAlertDialog dialog = new EasyAlertDialog(activity);
                    dialog.setTitle("新版本 " + version);
                    dialog.setMessage("更新内容：\n" + VersionChangeLog);
                    // The positive button is the cancel one, and the negative button starts the
                    // download.
                    dialog.addPositiveButton("取消", activity.getResources().getColor(R.color.gray_white), 16.0F, new DismissDialogListener(this,dialog));
                    dialog.addNegativeButton("更新", activity.getResources().getColor(R.color.theme_color), 16.0F, new DownloadClickListener(this,version,dialog));
                    dialog.show();
                }
                break;
            case 10:
                bundle = msg.getData();
                // The photo carries its own slot index and replaces whatever is at that position;
                // the index must lie within the list.
                ProfilePhoto picture = (ProfilePhoto) bundle.getSerializable("gpt");
                activity.photos.set(picture.getIndex(), picture);
                break;

            case 11:
                StringBuilder builder = new StringBuilder("");
                for (ProfilePhoto p : activity.photos) {
                    // The add slot has no URL and is skipped; for example, photos a and b plus the
                    // add slot give "a,b,".
                    if (!p.isAddItem()) {
                        builder.append(p.getUrl()).append(",");
                    }
                }
                // Drops the trailing comma, so "a,b," becomes "a,b"; with no photos the string
                // stays empty.
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
                    builder.deleteCharAt(builder.length() - 1);
                }
                DialogMaker.dismissProgressDialog();
                // Any upload progress dialog is replaced by one for the server update, which
                // PhotoUploadCallback closes.
                DialogMaker.showProgressDialog(activity, "正在更新...");
                EduInfoSubmitter.updateServerInfo(activity.nimUserInfo, "photos", builder.toString(), activity.userExtInfo, new PhotoUploadCallback(this, builder));
                break;

            case 12:
                DialogMaker.dismissProgressDialog();
                Utils.showShortToast(activity, "图片上传失败");
                break;
        }
    }
}
