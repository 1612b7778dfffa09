/*
 * Maps a clicked level tab to a level: the tab's position among the first three tab views picks
 * the matching levelOptions entry, then the picker advances.
 */
package com.cyraren.smart.main.activity;

import android.view.View;
import android.widget.TextView;

class TabClickListener implements View.OnClickListener {
    final TextView[] tabViews;
    final SelectEduInfoActivity activity;
    TabClickListener(SelectEduInfoActivity eduInfoActivity, TextView[] textViews) {
        activity = eduInfoActivity;
        tabViews = textViews;
    }
    @Override
    public void onClick(View v) {

        // tabViews and levelOptions need at least three entries; clicks from other views leave the
        // level unchanged.
        for (int i = 0; i < 3; i++) {
            if (tabViews[i].getId() == v.getId()) {
                activity.level = activity.levelOptions[i];
                activity.showStep(true);
                break;
            }
        }
    }
}
