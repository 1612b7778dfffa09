/*
 * Takes the recent-contacts list from a message service query. For each entry whose contact id
 * equals the profile activity's account, it deletes that recent contact and clears its chat
 * history for the entry's session type.
 */
package com.cyraren.smart.contact.activity;

import android.text.TextUtils;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.Iterator;
import java.util.List;

class RecentContactsCallback extends RequestCallbackWrapper {
    final UserProfileActivity activity;

    RecentContactsCallback(UserProfileActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing unless the query succeeded with a non-null list.
     */
    public void handleRecentContacts(int i, List<RecentContact> recentContacts, Throwable throwable) {
        if (i != 200 || recentContacts == null) {
            return;
        }
        // Every match is handled, so several entries for the same account, such as ones under
        // different session types, are each removed.
        Iterator iterator = recentContacts.iterator();
        while(iterator.hasNext()) {
            RecentContact recentContact = (RecentContact)iterator.next();
            if(TextUtils.equals(recentContact.getContactId(), activity.account)) {
                (NIMClient.getService(MsgService.class)).deleteRecentContact(recentContact);
                (NIMClient.getService(MsgService.class)).clearChattingHistory(recentContact.getContactId(), recentContact.getSessionType());
            }
        }
    }

    /**
     * The untyped SDK result is cast to List before the code and null checks run.
     */
    public void onResult(int i, Object recentContacts, Throwable throwable) {
        this.handleRecentContacts(i, (List)recentContacts, throwable);
    }
}
