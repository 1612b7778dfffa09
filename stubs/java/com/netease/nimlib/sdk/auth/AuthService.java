// Stand-in for the NetEase IM SDK sign-in service, on the in-memory state of ImState: no servers.
package com.netease.nimlib.sdk.auth;

import android.text.TextUtils;

import com.netease.nimlib.sdk.ImState;
import com.netease.nimlib.sdk.InvocationFuture;

public class AuthService {
    /**
     * Fails with 302 (wrong account or token) when either is empty or the token differs from the
     * one the account first signed in with.
     */
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        if (TextUtils.isEmpty(info.getAccount()) || TextUtils.isEmpty(info.getToken())
                || !ImState.signIn(info.getAccount(), info.getToken())) {
            return new InvocationFuture<>(302, null);
        }
        return new InvocationFuture<>(200, info);
    }

    public void logout() {
        ImState.signOut();
    }
}
