// Stand-in for the NetEase UI kit's friend cache (not served by any registry): passes the IM
// stand-in's friend change events on to the registered observers.
package com.netease.nim.uikit.cache;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.FriendServiceObserve;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes on only the added-or-updated and deleted friend lists, and only when they are not empty,
 * so onAddUserToBlackList and onRemoveUserFromBlackList are never called in this stub, whereas the
 * UI kit's cache also passes on blacklist changes to these observers.
 */
public class FriendDataCache {
    public interface FriendDataChangedObserver {
        void onAddedOrUpdatedFriends(List<String> accounts);

        void onDeletedFriends(List<String> accounts);

        void onAddUserToBlackList(List<String> accounts);

        void onRemoveUserFromBlackList(List<String> accounts);
    }

    private static FriendDataCache instance;

    private final List<FriendDataChangedObserver> observers = new ArrayList<>();

    public static synchronized FriendDataCache getInstance() {
        if (instance == null) {
            instance = new FriendDataCache();
        }
        return instance;
    }

    private FriendDataCache() {
        NIMClient.getService(FriendServiceObserve.class).observeFriendChangedNotify(new Observer<FriendChangedNotify>() {
            @Override
            public void onEvent(FriendChangedNotify notify) {
                for (FriendDataChangedObserver observer : new ArrayList<>(observers)) {
                    if (!notify.getAddedOrUpdatedFriends().isEmpty()) {
                        observer.onAddedOrUpdatedFriends(notify.getAddedOrUpdatedFriends());
                    }
                    if (!notify.getDeletedFriends().isEmpty()) {
                        observer.onDeletedFriends(notify.getDeletedFriends());
                    }
                }
            }
        }, true);
    }

    public void registerFriendDataChangedObserver(FriendDataChangedObserver observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }
}
