/*
 * Keeps the profile screen's friend controls current by calling updateFriendViews on every
 * friend-list or blacklist change that FriendDataCache reports. The changed account lists are
 * ignored, so the views refresh even when the shown account is not among them.
 */
package com.cyraren.smart.contact.activity;

import com.netease.nim.uikit.cache.FriendDataCache;

import java.util.List;

class ProfileFriendDataObserver implements FriendDataCache.FriendDataChangedObserver {
    final UserProfileActivity activity;

    ProfileFriendDataObserver(UserProfileActivity activity) {
        this.activity = activity;
    }

    public void onAddUserToBlackList(List<String> strings) {
        activity.updateFriendViews();
    }

    public void onAddedOrUpdatedFriends(List<String> strings) {
        activity.updateFriendViews();
    }

    public void onDeletedFriends(List<String> strings) {
        activity.updateFriendViews();
    }

    public void onRemoveUserFromBlackList(List<String> strings) {
        activity.updateFriendViews();
    }
}
