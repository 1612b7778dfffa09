// Part of the in-memory stand-in for the NetEase IM service: the accounts known to it (each with
// the token it first signed in with) and the account signed in on this process.
package com.netease.nimlib.sdk;

import java.util.HashMap;
import java.util.Map;

public final class ImState {
    private static final Map<String, String> tokens = new HashMap<>();
    private static String account;

    private ImState() {
    }

    public static synchronized String account() {
        return account;
    }

    public static synchronized boolean isRegistered(String someone) {
        return tokens.containsKey(someone);
    }

    /**
     * Signs in: a new account is registered with its token, a known one must give the same token.
     */
    public static synchronized boolean signIn(String someone, String token) {
        String known = tokens.get(someone);
        if (known != null && !known.equals(token)) {
            return false;
        }
        tokens.put(someone, token);
        account = someone;
        return true;
    }

    public static synchronized void signOut() {
        account = null;
    }
}
