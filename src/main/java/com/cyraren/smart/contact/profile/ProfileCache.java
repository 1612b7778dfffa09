package com.cyraren.smart.contact.profile;

import com.cyraren.smart.contact.profile.model.UserExtInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Last app-server profile loaded for each account, shown while the own profile reloads.
 */
public class ProfileCache {
    private static final Map<String, UserExtInfo> cache = new HashMap<>();

    public static synchronized void save(String account, UserExtInfo info) {
        cache.put(account, info);
    }

    public static synchronized UserExtInfo get(String account) {
        return cache.get(account);
    }
}
