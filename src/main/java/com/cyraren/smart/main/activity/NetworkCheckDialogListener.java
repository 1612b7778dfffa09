/*
 * Confirm dialog handler that submits the chosen school name, year and level, held on the page's
 * activity, when OK is pressed; cancel does nothing.
 */
package com.cyraren.smart.main.activity;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.helper.EduInfoSubmitter;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialogHelper;
import com.netease.nim.uikit.common.util.sys.NetworkUtil;

class NetworkCheckDialogListener implements EasyAlertDialogHelper.OnDialogActionListener {
    final ConfirmEduInfoListener page;
    NetworkCheckDialogListener(ConfirmEduInfoListener page1) {
        page = page1;
    }
    @Override
    public void doCancelAction() {
    }

    @Override
    public void doOkAction() {
        // Without a network the submission is abandoned and only a toast is shown.
        if (!NetworkUtil.isNetAvailable(page.activity)) {
            Utils.showLongToast(page.activity,page.activity.getResources().getString(R.string.network_is_not_available));
            return;
        }

        // The server's answer goes to SubmitEduInfoCallback, which is handed this listener.
        EduInfoSubmitter.submit(page.activity.schoolName, page.activity.year, page.activity.level, new SubmitEduInfoCallback(this));
    }
}
