/*
 * Runs a main-looper Handler loop that calls refresh once a minute, starting one interval after
 * onCreate, and lets bound clients add or drop observers through
 * ServiceBinder.getService().register. Each refresh asks the server for the session account's
 * recent news, counts entries whose read flag is false and passes that count to each observer
 * registered at that moment. Failed queries are ignored and the next poll tries again.
 */
package com.cyraren.smart.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.netease.nimlib.sdk.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the server for the account's recent news and tells each registered observer how many are
 * unread (the home screen's tips red dot).
 */
public class RecentNewsService extends Service {
    /**
     * Milliseconds between polls: 60 * 1000 = 60000, one minute.
     */
    static final long POLL_INTERVAL = 60 * 1000;

    public class ServiceBinder extends Binder {
        public RecentNewsService getService() {
            return RecentNewsService.this;
        }
    }

    private final IBinder binder = new ServiceBinder();
    private final List<Observer<Integer>> observers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposts itself after each run, so polling goes on until onDestroy removes it.
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removes the pending poll so no refresh is started after the service is destroyed.
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    /** Adds (register true) or removes an observer of the unread count; an added one is told at once. */
    public void register(Observer<Integer> observer, boolean register) {
        if (!register) {
            observers.remove(observer);
            return;
        }
        observers.add(observer);
        // A new server query per registration, not a cached count; with no account logged in
        // nothing is sent and the observer waits for a later poll.
        refresh();
    }

    void refresh() {
        // Without an account no query is made and observers keep their last count.
        if (TextUtils.isEmpty(SessionConfig.getAccount())) {
            return;
        }
        JoyCommClient2.getInstance().queryRecentNews(SessionConfig.getAccount(), SessionConfig.getToken(), new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                int unread = 0;
                JSONArray news = (JSONArray) response;
                for (int i = 0; i < news.size(); i++) {
                    // An entry with no read field counts as unread, because getBooleanValue gives
                    // false.
                    if (!news.getJSONObject(i).getBooleanValue("read")) {
                        unread++;
                    }
                }
                // Iterates a copy so an observer may unregister itself from onEvent without
                // disturbing the loop.
                for (Observer<Integer> observer : new ArrayList<>(observers)) {
                    observer.onEvent(unread);
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
            }
        });
    }
}
