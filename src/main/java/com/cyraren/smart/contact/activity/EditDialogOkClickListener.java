/*
 * OK button handler for an edit dialog on the profile screen. It closes the dialog, reads the
 * entered text and passes it to the activity's updateRemark, with false as the second argument.
 */
package com.cyraren.smart.contact.activity;

import android.view.View;

import com.netease.nim.uikit.common.ui.dialog.EasyEditDialog;

class EditDialogOkClickListener implements View.OnClickListener {
    final UserProfileActivity activity;
    final EasyEditDialog dialog;

    EditDialogOkClickListener(UserProfileActivity activity, EasyEditDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        String remark = this.dialog.getEditMessage();

        this.activity.updateRemark(remark, false);
    }
}
