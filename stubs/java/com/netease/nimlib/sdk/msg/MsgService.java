// Stand-in for the NetEase IM SDK message service, in memory: the recent sessions of each
// account, newest first. It keeps no message texts, so there is no chat history to clear.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.ImState;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgService {
    private final Map<String, List<RecentContact>> recents = new HashMap<>();

    private List<RecentContact> recentsOf(String account) {
        List<RecentContact> list = recents.get(account);
        if (list == null) {
            list = new ArrayList<>();
            recents.put(account, list);
        }
        return list;
    }

    /**
     * Records that the signed-in account opened a session, moving it to the front. Called by the
     * UI kit stand-in when a chat is started.
     */
    public synchronized void openSession(String contactId, SessionTypeEnum type) {
        String me = ImState.account();
        if (me == null) {
            return;
        }
        Session session = new Session(contactId, type);
        recentsOf(me).remove(session);
        recentsOf(me).add(0, session);
    }

    public synchronized InvocationFuture<List<RecentContact>> queryRecentContacts() {
        String me = ImState.account();
        if (me == null) {
            return new InvocationFuture<>(403, null);
        }
        return new InvocationFuture<List<RecentContact>>(200, new ArrayList<>(recentsOf(me)));
    }

    public synchronized void deleteRecentContact(RecentContact recent) {
        String me = ImState.account();
        if (me != null) {
            recentsOf(me).remove(new Session(recent.getContactId(), recent.getSessionType()));
        }
    }

    public void clearChattingHistory(String account, SessionTypeEnum sessionType) {
    }

    private static class Session implements RecentContact {
        private final String contactId;
        private final SessionTypeEnum type;

        Session(String contactId, SessionTypeEnum type) {
            this.contactId = contactId;
            this.type = type;
        }

        @Override
        public String getContactId() {
            return contactId;
        }

        @Override
        public SessionTypeEnum getSessionType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Session && ((Session) o).contactId.equals(contactId) && ((Session) o).type == type;
        }

        @Override
        public int hashCode() {
            return contactId.hashCode() * 31 + type.hashCode();
        }
    }
}
