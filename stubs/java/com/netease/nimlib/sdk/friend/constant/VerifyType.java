// Stand-in for the NetEase IM SDK friend-request kind: add at once.
package com.netease.nimlib.sdk.friend.constant;

public enum VerifyType {
    DIRECT_ADD
}
