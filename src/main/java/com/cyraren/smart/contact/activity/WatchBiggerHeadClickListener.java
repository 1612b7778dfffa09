/*
 * On click it opens WatchBiggerHeadImageActivity for the account shown on the profile activity.
 */
package com.cyraren.smart.contact.activity;

import android.view.View;

class WatchBiggerHeadClickListener implements View.OnClickListener {
    final UserProfileActivity activity;

    WatchBiggerHeadClickListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        WatchBiggerHeadImageActivity.start(activity, activity.account);
    }
}
