package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's profile and phone-book part (the calls of the profile, friend and
 * phone-book screens). It keeps each account's fields (nick, head, birthday, photos, phone, jo,
 * newsno, and "online" cleared by a logout) and who has phone-book matching on, and answers from them.
 */
public class ProfileApi {
    private static final Map<StubServer, ProfileApi> areas = new ConcurrentHashMap<>();

    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final Set<String> matchOn = ConcurrentHashMap.newKeySet();

    public static void register(StubServer server) {
        ProfileApi api = new ProfileApi();
        areas.put(server, api);
        server.on("/user/info", p -> StubServer.ok(api.info(p.get("account"))));
        server.on("/user/extinfo", p -> StubServer.ok(api.extInfo(p.get("userid"))));
        server.on("/user/update", p -> api.update(p));
        server.on("/user/logout", p -> api.logout(p.get("account")));
        server.on("/contact/match/set", p -> api.setMatch(p));
        server.on("/contact/match", p -> api.match(p));
    }

    /** The area registered on that server, for a look at its state. */
    public static ProfileApi of(StubServer server) {
        return areas.get(server);
    }

    /** One field of an account, or null. */
    public String field(String account, String key) {
        return user(account).get(key);
    }

    private Map<String, String> user(String account) {
        return users.computeIfAbsent(String.valueOf(account), a -> new ConcurrentHashMap<>());
    }

    private JSONObject info(String account) {
        Map<String, String> u = user(account);
        JSONObject data = new JSONObject();
        for (String key : new String[]{"nick", "head", "birthday", "photos"}) {
            data.put(key, u.getOrDefault(key, ""));
        }
        return data;
    }

    private JSONObject extInfo(String account) {
        Map<String, String> u = user(account);
        JSONObject data = new JSONObject();
        data.put("photos", u.getOrDefault("photos", ""));
        data.put("jo", u.getOrDefault("jo", "0"));
        data.put("newsno", u.getOrDefault("newsno", "0"));
        return data;
    }

    private String update(Map<String, String> p) {
        String key = p.get("key");
        if (key == null || key.isEmpty() || p.get("value") == null) {
            return StubServer.fail("01", "缺少参数");
        }
        user(p.get("account")).put(key, p.get("value"));
        return StubServer.ok(null);
    }

    private String logout(String account) {
        if (account == null || account.isEmpty()) {
            return StubServer.fail("01", "未登录");
        }
        user(account).put("online", "0");
        return StubServer.ok(null);
    }

    private String setMatch(Map<String, String> p) {
        String account = p.get("account");
        if (Boolean.parseBoolean(p.get("on"))) {
            matchOn.add(account);
        } else {
            matchOn.remove(account);
        }
        return StubServer.ok(null);
    }

    /** The users with matching on whose phone is among the given ones, the asker left out. */
    private String match(Map<String, String> p) {
        String account = p.get("account");
        if (!matchOn.contains(account)) {
            return StubServer.fail("02", "未开启通讯录匹配");
        }
        Set<String> phones = ConcurrentHashMap.newKeySet();
        for (String phone : String.valueOf(p.get("phones")).split(",")) {
            phones.add(phone.trim());
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Map<String, String>> e : users.entrySet()) {
            Map<String, String> u = e.getValue();
            if (!e.getKey().equals(account) && matchOn.contains(e.getKey()) && phones.contains(u.get("phone"))) {
                JSONObject c = new JSONObject();
                c.put("id", e.getKey());
                c.put("phone", u.get("phone"));
                c.put("nick", u.getOrDefault("nick", ""));
                c.put("head", u.getOrDefault("head", ""));
                data.add(c);
            }
        }
        return StubServer.ok(data);
    }
}
