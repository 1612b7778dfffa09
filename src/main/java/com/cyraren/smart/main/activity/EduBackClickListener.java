/*
 * Back button handler for the education info picker: at step 0 it finishes the activity, at any
 * later step it goes one step back through showStep(false).
 */
package com.cyraren.smart.main.activity;

import android.view.View;

class EduBackClickListener implements View.OnClickListener {
    final SelectEduInfoActivity activity;
    EduBackClickListener(SelectEduInfoActivity eduInfoActivity) {
        activity = eduInfoActivity;
    }
    @Override
    public void onClick(View view) {
        if (activity.step == 0) {    // 退出
            activity.finish();
        } else {    // 返回
            activity.showStep(false);
        }
    }
}
