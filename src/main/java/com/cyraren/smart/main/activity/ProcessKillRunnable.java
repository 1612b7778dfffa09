/*
 * Kills the app's own process when run, which ends every component running in that process at
 * once.
 */
package com.cyraren.smart.main.activity;

class ProcessKillRunnable implements Runnable {
    final MainActivity activity;
    ProcessKillRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
