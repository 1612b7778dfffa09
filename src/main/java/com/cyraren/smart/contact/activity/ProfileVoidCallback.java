/*
 * Result callback for requests whose outcome the profile screen ignores: success only casts the
 * result to Void, and failure does nothing.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.common.http.Callbacks;

class ProfileVoidCallback implements Callbacks.ResultCallback {
    final UserProfileActivity activity;

    ProfileVoidCallback(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailed(String errorMsg, String extra) {
    }

    public void onVoidSuccess(Void aVoid) {
    }

    @Override
    public void onSuccess(Object o) {
        onVoidSuccess((Void)o);
    }
}
