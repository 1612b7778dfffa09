/*
 * Runnable that makes the local-contact adapter redraw from its current data; adapter updates must
 * run on the UI thread.
 */
package com.cyraren.smart.contact.activity;

class LocalContactRefreshRunnable implements Runnable {
    final LocalContactFriendActivity activity;

    LocalContactRefreshRunnable(LocalContactFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adapter.notifyDataSetChanged();
    }
}
