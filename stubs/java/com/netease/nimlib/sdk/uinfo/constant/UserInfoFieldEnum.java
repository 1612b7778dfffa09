// Stand-in for the NetEase IM SDK user-card fields that the app changes.
package com.netease.nimlib.sdk.uinfo.constant;

public enum UserInfoFieldEnum {
    Name,
    AVATAR,
    BIRTHDAY
}
