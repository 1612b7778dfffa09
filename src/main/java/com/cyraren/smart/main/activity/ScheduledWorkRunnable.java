/*
 * Wraps MainActivity.doScheduledWork as a Runnable so the call can be posted or scheduled.
 */
package com.cyraren.smart.main.activity;

class ScheduledWorkRunnable implements Runnable {
    final MainActivity activity;
    ScheduledWorkRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }
    @Override
    public void run() {
        activity.doScheduledWork();
    }
}
