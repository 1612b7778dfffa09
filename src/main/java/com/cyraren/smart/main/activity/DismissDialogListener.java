/*
 * Click listener that dismisses the EasyAlertDialog given at construction when the view it is
 * attached to is clicked; no other action is taken.
 */
package com.cyraren.smart.main.activity;

import android.view.View;

import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialog;

class DismissDialogListener implements View.OnClickListener {
    final MainActivity activity;
    final EasyAlertDialog dialog;
    DismissDialogListener(MainActivity mainActivity, EasyAlertDialog alertDialog) {
        activity = mainActivity;
        dialog = alertDialog;
    }
    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
