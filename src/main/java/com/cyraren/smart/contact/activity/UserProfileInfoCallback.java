/*
 * Adapts the raw IM request callback for UserProfileActivity: onResult casts the untyped result to
 * NimUserInfo and passes it to handleUserInfo, which only asks the activity to redraw its
 * user-info view.
 */
package com.cyraren.smart.contact.activity;

import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

/**
 * Refreshes the user-info view whatever the result code, value or exception.
 */
class UserProfileInfoCallback extends RequestCallbackWrapper {
    final UserProfileActivity activity;

    UserProfileInfoCallback(UserProfileActivity activity) {
        this.activity = activity;
    }

    public void handleUserInfo(int i, NimUserInfo nimUserInfo, Throwable throwable) {
        activity.updateUserInfoView();
    }

    public void onResult(int i, Object nimUserInfo, Throwable throwable) {
        // A result that is not null and not a NimUserInfo would throw ClassCastException at this
        // cast.
        this.handleUserInfo(i, (NimUserInfo)nimUserInfo, throwable);
    }
}
