/*
 * Opens an OK/Cancel dialog with the confirm title and message over SelectEduInfoActivity; the
 * dialog's NetworkCheckDialogListener gets this object and reaches the activity through its
 * package-visible field.
 */
package com.cyraren.smart.main.activity;

import android.view.View;

import com.cyraren.smart.R;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialogHelper;

/**
 * The wizard's submit button: asks for confirmation; confirming checks the network and submits.
 */
class ConfirmEduInfoListener implements View.OnClickListener {
    /**
     * Package-visible so that NetworkCheckDialogListener can reach the activity.
     */
    final SelectEduInfoActivity activity;

    ConfirmEduInfoListener(SelectEduInfoActivity eduInfoActivity) {
        activity = eduInfoActivity;
    }

    @Override
    public void onClick(View view) {
        EasyAlertDialogHelper.createOkCancelDialog(activity, activity.getString(R.string.edu_confirm),
                activity.getString(R.string.edu_confirm_message), true, new NetworkCheckDialogListener(this)).show();
    }
}
