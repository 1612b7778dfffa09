/*
 * Receives the province list for the education picker. On success it replaces the activity's
 * provinces and refreshes the adapter; on failure it shows the server message in a toast. Both
 * paths close the progress dialog.
 */
package com.cyraren.smart.main.activity;

import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;

import java.util.List;

class ProvinceCallback implements Callbacks.ResultCallback {
    final SelectEduInfoActivity activity;

    ProvinceCallback(SelectEduInfoActivity eduInfoActivity) {
        activity = eduInfoActivity;
    }
    @Override
    public void onSuccess(Object obj) {
        // The result is cast to a raw List; ProvinceClickListener later reads its items as
        // ProvinceInfo.
        updateProvinces((List) obj);
    }

    @Override
    public void onFailed(String code, String msg) {
        DialogMaker.dismissProgressDialog();
        Utils.showLongToast(activity,"加载信息失败:"+msg);
    }

    public void updateProvinces(List provinceInfos) {
        DialogMaker.dismissProgressDialog();
        activity.provinces.clear();
        activity.provinces.addAll(provinceInfos);
        activity.provinceAdapter.notifyDataSetChanged();
    }
}
