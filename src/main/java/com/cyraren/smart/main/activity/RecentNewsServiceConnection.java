/*
 * Links MainActivity to RecentNewsService: on connect it stores the service on the activity and
 * registers the activity's recent news observer; on disconnect it sets the reference back to null.
 */
package com.cyraren.smart.main.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyraren.smart.main.service.RecentNewsService;

class RecentNewsServiceConnection implements ServiceConnection {
    final MainActivity activity;

    RecentNewsServiceConnection(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.recentNewsService = ((RecentNewsService.ServiceBinder) service).getService();
        activity.recentNewsService.register(activity.recentNewsObserver, true);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.recentNewsService = null;
    }
}
