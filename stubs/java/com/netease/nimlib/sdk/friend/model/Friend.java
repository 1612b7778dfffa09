// Stand-in for the NetEase IM SDK friend entry: the alias given to the friend.
package com.netease.nimlib.sdk.friend.model;

public interface Friend {
    String getAlias();
}
