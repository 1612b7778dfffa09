package com.cyraren.smart.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.netease.nimlib.sdk.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近新鲜事服务：把未读提醒数通知给注册的观察者。Smallest version for the home screen's binding;
 * the news step completes it (fetching the news).
 */
public class RecentNewsService extends Service {
    private final IBinder binder = new ServiceBinder();
    private final List<Observer<Integer>> observers = new ArrayList<>();

    public class ServiceBinder extends Binder {
        public RecentNewsService getService() {
            return RecentNewsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void register(Observer<Integer> observer, boolean register) {
        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }
}
