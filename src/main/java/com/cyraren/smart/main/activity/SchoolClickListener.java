/*
 * Handles a tap on a school row: the row's SchoolInfo name becomes the activity's schoolName and
 * the picker advances one step. Rows are looked up by position, so schools must be in the
 * adapter's order.
 */
package com.cyraren.smart.main.activity;

import android.view.View;
import android.widget.AdapterView;

import com.cyraren.smart.main.model.SchoolInfo;

class SchoolClickListener implements android.widget.AdapterView.OnItemClickListener {
    final SelectEduInfoActivity activity;
    SchoolClickListener(SelectEduInfoActivity eduInfoActivity) {
        activity = eduInfoActivity;
    }
    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        activity.schoolName = ((SchoolInfo) activity.schools.get(position))
                .getSchool_name();
        activity.showStep(true);
    }
}
