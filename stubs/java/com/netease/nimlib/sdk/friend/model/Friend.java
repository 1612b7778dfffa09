// Stand-in for the NetEase IM SDK friend entry: the friend's account and the alias given to it.
package com.netease.nimlib.sdk.friend.model;

public interface Friend {
    String getAccount();

    String getAlias();
}
