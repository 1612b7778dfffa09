package com.cyraren.smart.contact.info;

import com.cyraren.smart.contact.extension.model.ContactExtInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Last extra info loaded for each account, shown while a profile reloads.
 */
public class ExtInfoCache {
    private static final Map<String, ContactExtInfo> cache = new HashMap<>();

    public static synchronized void put(String account, ContactExtInfo info) {
        cache.put(account, info);
    }

    public static synchronized ContactExtInfo get(String account) {
        return cache.get(account);
    }
}
