// Stand-in for the NetEase IM SDK friend observers: FriendService reports each change of the
// signed-in account's friend list here, and the registered observers get it on the main looper.
package com.netease.nimlib.sdk.friend;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;

import java.util.ArrayList;
import java.util.List;

public class FriendServiceObserve {
    private final List<Observer<FriendChangedNotify>> observers = new ArrayList<>();

    public synchronized void observeFriendChangedNotify(Observer<FriendChangedNotify> observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }

    synchronized void notifyChanged(final FriendChangedNotify notify) {
        final List<Observer<FriendChangedNotify>> targets = new ArrayList<>(observers);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Observer<FriendChangedNotify> observer : targets) {
                    observer.onEvent(notify);
                }
            }
        });
    }
}
