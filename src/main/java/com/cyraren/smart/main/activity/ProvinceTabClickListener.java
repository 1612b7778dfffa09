/*
 * Maps a clicked year tab to a year: the tab's position among the first six tab views selects the
 * matching yearOptions entry, then the picker advances.
 */
package com.cyraren.smart.main.activity;

import android.view.View;
import android.widget.TextView;

class ProvinceTabClickListener implements View.OnClickListener {
    final TextView[] tabViews;
    final SelectEduInfoActivity activity;
    ProvinceTabClickListener(SelectEduInfoActivity eduInfoActivity, TextView[] textViews) {
        activity = eduInfoActivity;
        tabViews = textViews;
    }
    @Override
    public void onClick(View v) {

        // tabViews and yearOptions need at least six entries; a click from a view not among them
        // leaves the year unchanged.
        for (int i = 0; i < 6; i++) {
            if (tabViews[i].getId() == v.getId()) {
                activity.year = activity.yearOptions[i];
                activity.showStep(true);
                break;
            }
        }
    }
}
