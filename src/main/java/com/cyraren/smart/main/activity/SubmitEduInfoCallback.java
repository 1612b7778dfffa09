/*
 * Reaches the SelectEduInfoActivity through listener.page and reports the outcome of the education
 * submit to it as a short toast.
 */
package com.cyraren.smart.main.activity;

import com.cyraren.smart.R;
import com.cyraren.smart.util.Utils;
import com.netease.nimlib.sdk.RequestCallbackWrapper;

/**
 * Result of the education submit: success closes the wizard, failure leaves it open.
 */
class SubmitEduInfoCallback extends RequestCallbackWrapper<Void> {
    final NetworkCheckDialogListener listener;

    SubmitEduInfoCallback(NetworkCheckDialogListener dialogListener) {
        listener = dialogListener;
    }

    @Override
    public void onResult(int code, Void result, Throwable exception) {
        SelectEduInfoActivity activity = listener.page.activity;
        // Only code 200 counts as success; any other code, with or without an exception, shows the
        // fixed failure text and leaves the activity running.
        if (code == 200) {
            Utils.showShortToast(activity, activity.getString(R.string.edu_submit_success));
            activity.finish();
        } else {
            Utils.showShortToast(activity, "信息提交失败");
        }
    }
}
