// Stand-in for the NetEase IM SDK user-card service, in memory: one card per account known to
// the stand-in (see ImState), changed by the signed-in account through updateUserInfo.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.ImState;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cards live only in this process's memory and exist only for accounts that signed in here, unlike
 * the SDK, which keeps user data on NetEase's servers.
 */
public class UserService {
    private final Map<String, Map<UserInfoFieldEnum, String>> cards = new HashMap<>();

    public synchronized NimUserInfo getUserInfo(String account) {
        if (!ImState.isRegistered(account)) {
            return null;
        }
        Map<UserInfoFieldEnum, String> fields = cards.get(account);
        return new Card(account, fields == null ? new EnumMap<UserInfoFieldEnum, String>(UserInfoFieldEnum.class)
                : new EnumMap<>(fields));
    }

    /**
     * The cards of the accounts asked for that the stand-in knows; unknown ones are left out.
     */
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        // Answers from memory with 200 even when no account is found, where the SDK fetches the
        // cards from its servers.
        List<NimUserInfo> found = new ArrayList<>();
        for (String account : accounts) {
            NimUserInfo user = getUserInfo(account);
            if (user != null) {
                found.add(user);
            }
        }
        return new InvocationFuture<>(200, found);
    }

    /**
     * Changes the signed-in account's card; 403 when nobody is signed in.
     */
    public synchronized InvocationFuture<Void> updateUserInfo(Map<UserInfoFieldEnum, Object> fields) {
        String me = ImState.account();
        if (me == null) {
            return new InvocationFuture<>(403, null);
        }
        Map<UserInfoFieldEnum, String> card = cards.get(me);
        if (card == null) {
            card = new EnumMap<>(UserInfoFieldEnum.class);
            cards.put(me, card);
        }
        for (Map.Entry<UserInfoFieldEnum, Object> field : fields.entrySet()) {
            card.put(field.getKey(), field.getValue() == null ? null : field.getValue().toString());
        }
        return new InvocationFuture<>(200, null);
    }

    private static class Card implements NimUserInfo {
        private final String account;
        private final Map<UserInfoFieldEnum, String> fields;

        Card(String account, Map<UserInfoFieldEnum, String> fields) {
            this.account = account;
            this.fields = fields;
        }

        @Override
        public String getAccount() {
            return account;
        }

        @Override
        public String getName() {
            return fields.get(UserInfoFieldEnum.Name);
        }

        @Override
        public String getAvatar() {
            return fields.get(UserInfoFieldEnum.AVATAR);
        }

        @Override
        public String getBirthday() {
            return fields.get(UserInfoFieldEnum.BIRTHDAY);
        }
    }
}
