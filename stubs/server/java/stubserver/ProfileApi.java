package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app server's calls of the own-profile and phone-book screens, on the profiles
 * that AppApi keeps (fields such as nick, head, birthday, photos, phone, and "match" set by
 * /user/match): the signed-in user's own profile, and the matching of phone numbers to the users
 * who have phone-book matching on.
 */
public class ProfileApi {

    public static void register(StubServer server) {
        final AppApi app = server.area(AppApi.class);
        app.signed(server, "/user/profile", (account, p) -> {
            Map<String, String> profile = app.profile(account);
            JSONObject data = new JSONObject();
            for (String key : new String[]{"nick", "head", "birthday", "photos"}) {
                data.put(key, profile.getOrDefault(key, ""));
            }
            return StubServer.ok(data);
        });
        server.on("/contact/match", p -> {
            String account = p.getOrDefault("account", "");
            if (!"true".equals(app.profile(account).get("match"))) {
                return StubServer.fail("02", "未开启通讯录匹配");
            }
            Set<String> phones = new HashSet<>(Arrays.asList(p.getOrDefault("phones", "").split(",")));
            JSONArray data = new JSONArray();
            for (Map.Entry<String, Map<String, String>> user : app.profiles.entrySet()) {
                Map<String, String> profile = user.getValue();
                if (!user.getKey().equals(account) && "true".equals(profile.get("match"))
                        && phones.contains(profile.get("phone"))) {
                    JSONObject contact = new JSONObject();
                    contact.put("id", user.getKey());
                    contact.put("phone", profile.get("phone"));
                    contact.put("nick", profile.getOrDefault("nick", ""));
                    contact.put("head", profile.getOrDefault("head", ""));
                    data.add(contact);
                }
            }
            return StubServer.ok(data);
        });
    }
}
