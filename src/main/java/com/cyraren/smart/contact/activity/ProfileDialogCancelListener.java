/*
 * Cancel listener for a dialog on the profile screen; cancelling triggers no further action.
 */
package com.cyraren.smart.contact.activity;

import android.content.DialogInterface;

class ProfileDialogCancelListener implements DialogInterface.OnCancelListener {
    final UserProfileActivity activity;

    ProfileDialogCancelListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
    }
}
