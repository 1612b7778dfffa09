/*
 * Handles the server's match result for local phone numbers. Each matched contact gets its local
 * name, is added to the activity's list and is saved; the handler then gets message 0 on success
 * or 1 on failure.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.contact.localcontact.LocalContact;

import java.util.Collections;
import java.util.List;

class LocalContactQueryCallback implements Callbacks.ResultCallback {
    final LocalContactFetchRunnable parent;

    LocalContactQueryCallback(LocalContactFetchRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Object object) {
        handleContacts((List<LocalContact>) object);
    }

    private void handleContacts(List contacts) {
        for (LocalContact lc : (List<LocalContact>) contacts) {
            lc.setContactname(parent.parent.activity.phoneNameMap.get(lc.getPhone()));
            // addFirst puts each match in front of the existing contacts, so the matches end up at
            // the top in reverse server order.
            parent.parent.activity.contacts.addFirst(lc);
        }
        // The reversal affects only the list that contactDao saves, not the order already placed
        // in contacts.
        Collections.reverse(contacts);
        parent.parent.activity.contactDao.saveLocalContactList(contacts);
        parent.parent.activity.handler.sendEmptyMessage(0);

    }

    @Override
    public void onFailed(String code, String errorMsg) {
        parent.parent.activity.handler.sendEmptyMessage(1);
    }
}
