/*
 * Handles the server's answer to a version check. A non-empty array becomes message 9 for the
 * activity's handler, which closes the progress dialog and shows the update dialog. A null or
 * empty answer, an array that is too short, or a failed request closes the dialog here instead,
 * and a failed request also shows its error text.
 */
package com.cyraren.smart.contact.activity;

import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.util.log.LogUtil;

class VersionCheckCallback implements Callbacks.ResultCallback {
    final UserProfileSettingActivity activity;

    VersionCheckCallback(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        handleVersionInfo((JSONArray) result);
    }

    private void handleVersionInfo(JSONArray versionInfo) {
        if (versionInfo == null || versionInfo.size() == 0) {
            DialogMaker.dismissProgressDialog();
            return;
        }
        try {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            // Element 0 is the version and element 2 is the change log; element 1 is not read.
            // With fewer than three items getString throws IndexOutOfBoundsException, which is
            // caught below.
            bundle.putString("updateVersion", versionInfo.getString(0));
            bundle.putString("updateContent", versionInfo.getString(2));
            message.setData(bundle);
            message.what = 9;
            activity.handler.sendMessage(message);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            DialogMaker.dismissProgressDialog();
        }
    }

    @Override
    public void onFailed(String code, String errorMsg) {
        LogUtil.d("checkForUpdate:", errorMsg + " code" + code);
        DialogMaker.dismissProgressDialog();
        Utils.showLongToast(activity, errorMsg);
    }
}
