/*
 * Confirm dialog handler for clearing recent news: OK asks the activity's newsController to clear
 * the news, cancel does nothing.
 */
package com.cyraren.smart.main.activity;

import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialogHelper;

class RecentNewsDialogListener implements EasyAlertDialogHelper.OnDialogActionListener {
    final RecentNewsActivity activity;
    RecentNewsDialogListener(RecentNewsActivity newsActivity) {
        activity = newsActivity;
    }

    @Override
    public void doCancelAction() {
    }

    @Override
    public void doOkAction() {
        activity.newsController.clearNews();
    }
}
