/*
 * On click it dismisses the given edit dialog without reading its text or calling back into the
 * profile activity.
 */
package com.cyraren.smart.contact.activity;

import android.view.View;

import com.netease.nim.uikit.common.ui.dialog.EasyEditDialog;

class EditDialogCancelClickListener implements View.OnClickListener {
    final UserProfileActivity activity;
    final EasyEditDialog dialog;

    EditDialogCancelClickListener(UserProfileActivity activity, EasyEditDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
