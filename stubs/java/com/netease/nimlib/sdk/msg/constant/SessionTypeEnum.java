// Stand-in for the NetEase IM SDK session kinds: one-to-one and team.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P,
    Team
}
