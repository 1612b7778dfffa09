// Stand-in for the NetEase IM SDK user card: account, nickname, avatar URL and birthday.
package com.netease.nimlib.sdk.uinfo.model;

import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

public interface NimUserInfo extends UserInfoProvider.UserInfo {
    String getBirthday();
}
