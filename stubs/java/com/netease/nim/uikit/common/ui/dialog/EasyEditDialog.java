// Stand-in for the NetEase UI kit's one-line edit dialog (not served by any registry): an
// android.app.Dialog with a title, an EditText and Cancel / OK buttons.
package com.netease.nim.uikit.common.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EasyEditDialog extends Dialog {
    private final TextView titleView;
    private final EditText editText;
    private final Button cancelButton;
    private final Button okButton;

    public EasyEditDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 16);
        titleView = new TextView(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        LinearLayout buttons = new LinearLayout(context);
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(titleView);
        root.addView(editText);
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setEditText(String text) {
        editText.setText(text);
    }

    public String getEditMessage() {
        return editText.getText().toString();
    }

    public void addPositiveButtonListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void addNegativeButtonListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
