// Stand-in for the NetEase IM SDK friend service, in memory: each account's friends with their
// aliases. Direct adds and deletes act on both sides.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.ImState;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FriendService {
    /** account -> (friend account -> alias, "" when none) */
    private final Map<String, Map<String, String>> friends = new HashMap<>();

    private Map<String, String> friendsOf(String account) {
        Map<String, String> map = friends.get(account);
        if (map == null) {
            map = new LinkedHashMap<>();
            friends.put(account, map);
        }
        return map;
    }

    /**
     * 403 when nobody is signed in, 404 for an unknown account or oneself.
     */
    public synchronized InvocationFuture<Void> addFriend(AddFriendData data) {
        String me = ImState.account();
        String other = data.getAccount();
        if (me == null) {
            return new InvocationFuture<>(403, null);
        }
        if (!ImState.isRegistered(other) || other.equals(me)) {
            return new InvocationFuture<>(404, null);
        }
        if (!friendsOf(me).containsKey(other)) {
            friendsOf(me).put(other, "");
        }
        if (!friendsOf(other).containsKey(me)) {
            friendsOf(other).put(me, "");
        }
        notifyChanged(Collections.singletonList(other), Collections.<String>emptyList());
        return new InvocationFuture<>(200, null);
    }

    /**
     * 404 when the account is not a friend of the signed-in one.
     */
    public synchronized InvocationFuture<Void> deleteFriend(String account) {
        String me = ImState.account();
        if (me == null || friendsOf(me).remove(account) == null) {
            return new InvocationFuture<>(404, null);
        }
        friendsOf(account).remove(me);
        notifyChanged(Collections.<String>emptyList(), Collections.singletonList(account));
        return new InvocationFuture<>(200, null);
    }

    public synchronized boolean isMyFriend(String account) {
        String me = ImState.account();
        return me != null && friendsOf(me).containsKey(account);
    }

    public synchronized List<String> getFriendAccounts() {
        String me = ImState.account();
        return me == null ? new ArrayList<String>() : new ArrayList<>(friendsOf(me).keySet());
    }

    public synchronized Friend getFriendByAccount(String account) {
        String me = ImState.account();
        if (me == null || !friendsOf(me).containsKey(account)) {
            return null;
        }
        return new Entry(friendsOf(me).get(account));
    }

    /**
     * Sets the alias that the signed-in account gives a friend; 404 when it is not a friend.
     */
    public synchronized InvocationFuture<Void> updateFriendFields(String account, Map<FriendFieldEnum, Object> fields) {
        String me = ImState.account();
        if (me == null || !friendsOf(me).containsKey(account)) {
            return new InvocationFuture<>(404, null);
        }
        Object alias = fields.get(FriendFieldEnum.ALIAS);
        if (alias != null) {
            friendsOf(me).put(account, alias.toString());
        }
        notifyChanged(Collections.singletonList(account), Collections.<String>emptyList());
        return new InvocationFuture<>(200, null);
    }

    private void notifyChanged(List<String> addedOrUpdated, List<String> deleted) {
        NIMClient.getService(FriendServiceObserve.class).notifyChanged(new FriendChangedNotify(addedOrUpdated, deleted));
    }

    private static class Entry implements Friend {
        private final String alias;

        Entry(String alias) {
            this.alias = alias;
        }

        @Override
        public String getAlias() {
            return alias;
        }
    }
}
