package com.cyraren.smart.contact.activity;

import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.localcontact.LocalContact;

// 本地联系人姓名，手机号查询线程
class LocalContactFetchRunnable implements Runnable {
    final LocalContactLoadRunnable parent;

    LocalContactFetchRunnable(LocalContactLoadRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.phoneNameMap = parent.activity.readLocalContacts();
        for (LocalContact lc : parent.activity.contacts) {
            // Drops numbers already in contacts, so only new numbers are sent for matching.
            parent.activity.phoneNameMap.remove(lc.getPhone());
        }
        StringBuilder sb = new StringBuilder();
        for (String phoneNum : parent.activity.phoneNameMap.keySet()) {
            sb.append(phoneNum).append(",");
        }
        if (sb.length() > 0) {
            // Joined without the trailing comma, e.g. "123,456". Nothing is sent when no new
            // numbers remain; the handler is then told at once (message 0, no new matches).
            String phones = sb.substring(0, sb.length() - 1);
            JoyCommClient2.getInstance().matchContacts(SessionConfig.getAccount(), AccountStorage.getMatchKey(), phones, new LocalContactQueryCallback(this));
        } else {
            parent.activity.handler.sendEmptyMessage(0);
        }
    }
}
