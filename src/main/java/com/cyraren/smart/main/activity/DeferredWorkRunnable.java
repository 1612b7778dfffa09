/*
 * Wraps MainActivity.doDeferredWork as a Runnable so the call can be posted or scheduled for
 * later.
 */
package com.cyraren.smart.main.activity;

class DeferredWorkRunnable implements Runnable {
    final MainActivity activity;
    DeferredWorkRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }
    @Override
    public void run() {
        activity.doDeferredWork();
    }
}
