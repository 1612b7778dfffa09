// Stand-in for the NetEase IM SDK friend fields that can be changed: the alias (remark).
package com.netease.nimlib.sdk.friend.constant;

public enum FriendFieldEnum {
    ALIAS
}
