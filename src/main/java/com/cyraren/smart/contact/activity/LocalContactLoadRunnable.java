/*
 * Starts LocalContactFetchRunnable on a new background thread, so reading and matching the phone
 * contacts stays off the calling thread.
 */
package com.cyraren.smart.contact.activity;

class LocalContactLoadRunnable implements Runnable {
    final LocalContactFriendActivity activity;

    LocalContactLoadRunnable(LocalContactFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        new Thread(new LocalContactFetchRunnable(this)).start();
    }
}
