/*
 * Handles a tap on a province row: it stores the province name on the activity, shows a progress
 * dialog and asks the server for that province's schools, using the current session account and
 * token.
 */
package com.cyraren.smart.main.activity;

import android.view.View;
import android.widget.AdapterView;

import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.main.model.ProvinceInfo;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;

class ProvinceClickListener implements android.widget.AdapterView.OnItemClickListener {
    final SelectEduInfoActivity activity;
    ProvinceClickListener(SelectEduInfoActivity eduInfoActivity) {
        activity = eduInfoActivity;
    }
    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        activity.provinceName = ((ProvinceInfo) activity.provinces.get(position))
                .getProvince_name();
        // The dialog stays open until SchoolCallback dismisses it on success or on failure.
        DialogMaker.showProgressDialog(activity, "");
        // The reply goes to the activity's shared schoolCallback, which fills the school list and
        // advances the picker.
        JoyCommClient2.getInstance().querySchools(SessionConfig.getAccount(), SessionConfig.getToken(), ((ProvinceInfo) activity.provinces.get(position)).getProvince_id(), activity.schoolCallback);
    }
}
