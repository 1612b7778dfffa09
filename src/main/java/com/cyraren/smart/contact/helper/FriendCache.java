package com.cyraren.smart.contact.helper;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendService;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in account's friends, read from the IM service each time they are asked for and kept
 * in step as profiles show and friends are removed.
 */
public class FriendCache {
    private static List<String> friends;

    public static synchronized List<String> getFriends() {
        friends = new ArrayList<>(NIMClient.getService(FriendService.class).getFriendAccounts());
        return new ArrayList<>(friends);
    }

    /**
     * Asks the IM service and brings the cached list in step with its answer.
     */
    public static synchronized boolean isFriend(String account) {
        boolean friend = NIMClient.getService(FriendService.class).isMyFriend(account);
        getFriends();
        if (friend && !friends.contains(account)) {
            friends.add(account);
        } else if (!friend) {
            friends.remove(account);
        }
        return friend;
    }

    public static synchronized void removeFriend(String account) {
        if (friends != null) {
            friends.remove(account);
        }
    }
}
