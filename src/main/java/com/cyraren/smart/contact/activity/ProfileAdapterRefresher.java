/*
 * Runnable that makes the activity's profile adapter redraw from its current data; adapter updates
 * must run on the UI thread.
 */
package com.cyraren.smart.contact.activity;

class ProfileAdapterRefresher implements Runnable {
    final UserProfileSettingActivity activity;

    ProfileAdapterRefresher(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.profileAdapter.notifyDataSetChanged();
    }
}
