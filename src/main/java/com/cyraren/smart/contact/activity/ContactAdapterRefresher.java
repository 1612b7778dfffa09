/*
 * Runnable that makes the activity's contact adapter redraw from its current data; adapter updates
 * must run on the UI thread.
 */
package com.cyraren.smart.contact.activity;

class ContactAdapterRefresher implements Runnable {
    final UserProfileSettingActivity activity;
    ContactAdapterRefresher(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.contactAdapter.notifyDataSetChanged();
    }
}
