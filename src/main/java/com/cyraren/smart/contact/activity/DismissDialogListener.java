/*
 * Click handler for the cancel button of the update dialog; it only closes the dialog, and it does
 * not keep the ProfileUpdateHandler argument.
 */
package com.cyraren.smart.contact.activity;

import android.view.View;

import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog;

class DismissDialogListener implements View.OnClickListener {
    final EasyAlertDialog dialog;

    DismissDialogListener(ProfileUpdateHandler parent, EasyAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
