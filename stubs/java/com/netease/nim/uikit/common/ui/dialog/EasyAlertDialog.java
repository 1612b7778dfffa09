// Stand-in for the NetEase UI kit's alert dialog (not served by any registry): an
// android.app.Dialog with a title, a message and a row of buttons.
package com.netease.nim.uikit.common.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Positive and negative buttons are handled alike in this stub: each call appends an equal-width
 * button to one row in call order, whereas the UI kit's dialog has its own fixed place for each.
 */
public class EasyAlertDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout buttons;

    public EasyAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 16);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setVisibility(View.GONE);
        messageView = new TextView(context);
        messageView.setVisibility(View.GONE);
        buttons = new LinearLayout(context);
        root.addView(titleView);
        root.addView(messageView);
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void addPositiveButton(CharSequence text, int color, float size, View.OnClickListener listener) {
        addButton(text, color, size, listener);
    }

    public void addNegativeButton(CharSequence text, int color, float size, View.OnClickListener listener) {
        addButton(text, color, size, listener);
    }

    private void addButton(CharSequence text, int color, float size, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        button.setOnClickListener(listener);
        buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
}
