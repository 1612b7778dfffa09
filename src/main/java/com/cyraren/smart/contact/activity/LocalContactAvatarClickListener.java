/*
 * Routes a tap on a local contact's avatar. If the contact id equals the logged-in account from
 * SessionConfig, the user's own profile setting screen opens; any other id opens
 * UserProfileActivity for that contact.
 */
package com.cyraren.smart.contact.activity;

import android.text.TextUtils;

import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.localcontact.LocalContact;
import com.cyraren.smart.contact.localcontact.LocalContactAdapter;

class LocalContactAvatarClickListener implements LocalContactAdapter.OnClickEvent {
    final LocalContactFriendActivity activity;

    LocalContactAvatarClickListener(LocalContactFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvatarClick(LocalContact localContact) {
        if(TextUtils.equals(localContact.getId(), SessionConfig.getAccount())) {
            UserProfileSettingActivity.start(activity, SessionConfig.getAccount());
        } else {
            UserProfileActivity.start(activity, localContact.getId());
        }
    }
}
