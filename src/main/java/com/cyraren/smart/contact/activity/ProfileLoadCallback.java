/*
 * Receives the contact's extended info from the app's HTTP layer. On success it stores the info on
 * the activity and in ExtInfoCache under the activity's account, refreshes the view and clears the
 * loading flag. Failure does nothing.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.contact.info.ExtInfoCache;
import com.cyraren.smart.contact.extension.model.ContactExtInfo;

class ProfileLoadCallback implements Callbacks.ResultCallback {
    final UserProfileActivity activity;

    ProfileLoadCallback(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailed(String errorMsg, String extra) {
    }

    public void handleProfileLoaded(ContactExtInfo extInfo) {
        activity.extInfo = extInfo;
        ExtInfoCache.put(activity.account, extInfo);
        activity.updateExtInfoView();
        // Within this callback the flag is cleared only on success; onFailed leaves it unchanged.
        activity.loading = false;
    }

    @Override
    public void onSuccess(Object o) {
        handleProfileLoaded((ContactExtInfo)o);
    }
}
