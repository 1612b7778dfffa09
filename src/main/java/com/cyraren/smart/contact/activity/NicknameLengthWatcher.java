/*
 * Caps the nickname field at 16 units as counted by StringUtil.counterChars, deleting characters
 * just before the cursor until the text fits.
 */
package com.cyraren.smart.contact.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.netease.nim.uikit.common.util.string.StringUtil;

class NicknameLengthWatcher implements TextWatcher {
    final UserProfileEditActivity activity;

    NicknameLengthWatcher(UserProfileEditActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable s) {
        int selectEndIndex = activity.editText.getSelectionEnd();
        // Detaching the watcher keeps its own deletes from re-entering afterTextChanged; it is
        // reattached at the end.
        this.activity.editText.removeTextChangedListener(this);

        // For example, if each character counts as one and the cursor sits at the end of 18
        // characters, two are removed and the cursor ends at 16. The loop stops at index 0, so
        // text after the cursor is never cut.
        while(StringUtil.counterChars(s.toString()) > 16 && selectEndIndex > 0) {
            s.delete(selectEndIndex - 1, selectEndIndex);
            --selectEndIndex;
        }

        this.activity.editText.setSelection(selectEndIndex);
        this.activity.editText.addTextChangedListener(this);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
