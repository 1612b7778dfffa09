/*
 * Receives the school list for the chosen province. On success it replaces the activity's schools,
 * refreshes the adapter and advances the picker one step; on failure it only shows the message.
 * Both paths close the progress dialog opened by ProvinceClickListener.
 */
package com.cyraren.smart.main.activity;

import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;

import java.util.List;

class SchoolCallback implements Callbacks.ResultCallback {
    final SelectEduInfoActivity activity;

    SchoolCallback(SelectEduInfoActivity eduInfoActivity) {
        activity = eduInfoActivity;
    }
    @Override
    public void onSuccess(Object obj) {
        updateSchools((List) obj);
    }

    @Override
    public void onFailed(String code, String msg) {
        DialogMaker.dismissProgressDialog();
        Utils.showLongToast(activity,"加载信息失败:"+msg);
    }

    public void updateSchools(List schoolInfos) {
        DialogMaker.dismissProgressDialog();
        activity.schools.clear();
        activity.schools.addAll(schoolInfos);
        activity.schoolAdapter.notifyDataSetChanged();
        activity.showStep(true);
    }
}
