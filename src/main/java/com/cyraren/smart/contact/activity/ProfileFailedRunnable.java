/*
 * Runnable that shows the profile-update failure message through the activity's showUpdateMessage,
 * so it can be posted to a handler.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.R;

class ProfileFailedRunnable implements Runnable {
    final UserProfileSettingActivity activity;

    ProfileFailedRunnable(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showUpdateMessage(R.string.user_info_update_failed);
    }
}
