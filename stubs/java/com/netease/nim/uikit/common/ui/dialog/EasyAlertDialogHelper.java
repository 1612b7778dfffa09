// Stand-in for the NetEase UI kit's alert-dialog helper (not served by any registry): builds an
// OK / Cancel EasyAlertDialog that reports the choice to a listener.
package com.netease.nim.uikit.common.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class EasyAlertDialogHelper {
    public interface OnDialogActionListener {
        void doCancelAction();

        void doOkAction();
    }

    public static EasyAlertDialog createOkCancelDialog(Context context, CharSequence title, CharSequence message,
                                                      boolean cancelable, final OnDialogActionListener listener) {
        final EasyAlertDialog dialog = new EasyAlertDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.addNegativeButton(context.getString(android.R.string.cancel), Color.DKGRAY, 16f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.doCancelAction();
            }
        });
        dialog.addPositiveButton(context.getString(android.R.string.ok), Color.BLUE, 16f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.doOkAction();
            }
        });
        return dialog;
    }
}
