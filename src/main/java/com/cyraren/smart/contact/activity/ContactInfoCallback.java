/*
 * Receives the user's extended profile from the server and stores it on the activity. It caches
 * the profile per account in ProfileCache, redraws it, and then clears the activity's loading
 * flag.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.contact.profile.ProfileCache;
import com.cyraren.smart.contact.profile.model.UserExtInfo;

class ContactInfoCallback implements Callbacks.ResultCallback {

    final UserProfileSettingActivity activity;

    ContactInfoCallback(UserProfileSettingActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSuccess(Object result) {
        handleContactInfo((UserExtInfo) result);
    }

    private void handleContactInfo(UserExtInfo param) {
        activity.userExtInfo = param;
        ProfileCache.save(activity.account, param);
        activity.showUserExtInfo();
        activity.loading = false;
    }

    /**
     * A failure does nothing, so the loading flag stays true.
     */
    @Override
    public void onFailed(String code, String errorMsg) {

    }
}
