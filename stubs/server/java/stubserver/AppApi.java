package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's own calls (the paths JoyCommClient2 and JoyCommClient use): session
 * tokens, the update check and APK download, feedback, user info and reports, news, likes and
 * snap-news comments. State lives in this object ({@code server.area(AppApi.class)}).
 * Calls that carry "account" and "token" answer "99" (token expired) unless the token is the one
 * last issued to that account and younger than {@link #tokenLifetimeMillis}.
 */
public class AppApi {

    public static class Session {
        public String token;
        public long issuedAt;
    }

    public static class News {
        public String nid, author, content;
        public final Set<String> likes = new HashSet<>();
        public final List<String> reports = new ArrayList<>();
        public boolean deleted;
    }

    public static class Comment {
        public int cid;
        public String nid, author, content;
        public boolean read;
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public long tokenLifetimeMillis = 2 * 3600 * 1000L;
    public int latestVersionCode = 2;
    public String latestVersionName = "1.1";
    public String latestChangeLog = "修复已知问题";
    public final List<String> feedback = new ArrayList<>();
    public final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    public final List<String> userReports = new ArrayList<>();
    public final Map<String, News> news = new ConcurrentHashMap<>();
    public final Map<Integer, Comment> comments = new ConcurrentHashMap<>();
    public final Map<String, Long> recentNewsMarked = new ConcurrentHashMap<>();
    private int nextId = 1;

    public static void register(StubServer server) {
        AppApi api = server.keep(AppApi.class, new AppApi());
        server.on("/user/token", api::token);
        server.on("/app/checkupdate", p -> {
            int version = Integer.parseInt(p.getOrDefault("version", "0"));
            if (version >= api.latestVersionCode) {
                return StubServer.fail("04", "已是最新版本");
            }
            JSONArray data = new JSONArray();
            data.add(api.latestVersionName);
            data.add(api.latestVersionCode);
            data.add(api.latestChangeLog);
            return StubServer.ok(data);
        });
        server.onRaw("/app/download/", p -> {
            String version = p.get("_path").substring("/app/download/".length());
            if (!version.equals(api.latestVersionName)) {
                throw new IllegalArgumentException("no APK for version " + version);
            }
            return ("stand-in APK of version " + version).getBytes(StandardCharsets.UTF_8);
        });
        api.signed(server, "/user/logout", (account, p) -> {
            api.sessions.remove(account);
            return StubServer.ok(null);
        });
        api.signed(server, "/feedback", (account, p) -> {
            if (p.getOrDefault("content", "").trim().isEmpty()) {
                return StubServer.fail("01", "反馈内容为空");
            }
            api.feedback.add(account + ": " + p.get("content"));
            return StubServer.ok(null);
        });
        api.signed(server, "/user/info", (account, p) -> {
            String uid = p.get("uid");
            Map<String, String> profile = api.profile(uid);
            JSONObject data = new JSONObject();
            data.put("photos", profile.getOrDefault("photos", ""));
            data.put("jo", profile.getOrDefault("jo", "0"));
            data.put("newsno", String.valueOf(api.news.values().stream().filter(n -> !n.deleted && n.author.equals(uid)).count()));
            return StubServer.ok(data);
        });
        api.signed(server, "/user/update", (account, p) -> {
            api.profile(account).put(p.get("key"), p.getOrDefault("value", ""));
            return StubServer.ok(null);
        });
        api.signed(server, "/user/education", (account, p) -> {
            Map<String, String> profile = api.profile(account);
            for (String key : new String[]{"school", "year", "level"}) {
                profile.put(key, p.getOrDefault(key, ""));
            }
            return StubServer.ok(null);
        });
        api.signed(server, "/user/match", (account, p) -> {
            api.profile(account).put("match", p.get("on"));
            return StubServer.ok(null);
        });
        api.signed(server, "/user/report", (account, p) -> {
            api.userReports.add(account + " -> " + p.get("uid") + ": " + p.get("reason"));
            return StubServer.ok(null);
        });
        api.signed(server, "/news/send", (account, p) -> {
            if (p.getOrDefault("content", "").trim().isEmpty()) {
                return StubServer.fail("01", "内容为空");
            }
            News item = new News();
            item.nid = "n" + api.nextId();
            item.author = account;
            item.content = p.get("content");
            api.news.put(item.nid, item);
            JSONObject data = new JSONObject();
            data.put("nid", item.nid);
            return StubServer.ok(data);
        });
        api.signed(server, "/news/like", (account, p) -> api.onNews(p, item -> {
            item.likes.add(account);
            return StubServer.ok(null);
        }));
        api.signed(server, "/news/report", (account, p) -> api.onNews(p, item -> {
            item.reports.add(account + ": " + p.get("reason"));
            return StubServer.ok(null);
        }));
        api.signed(server, "/news/recent/mark", (account, p) -> {
            api.recentNewsMarked.put(account, System.currentTimeMillis());
            return StubServer.ok(null);
        });
        api.signed(server, "/snapnews/send", (account, p) -> api.onNews(p, item -> {
            Comment comment = new Comment();
            comment.cid = api.nextId();
            comment.nid = item.nid;
            comment.author = account;
            comment.content = p.get("content");
            api.comments.put(comment.cid, comment);
            JSONObject data = new JSONObject();
            data.put("cid", comment.cid);
            return StubServer.ok(data);
        }));
        api.signed(server, "/snapnews/mark", (account, p) -> api.onComment(account, p, false));
        api.signed(server, "/snapnews/delete", (account, p) -> api.onComment(account, p, true));
    }

    interface SignedHandler {
        String handle(String account, Map<String, String> params) throws Exception;
    }

    /** Registers a handler that first checks the caller's account and token. */
    void signed(StubServer server, String path, SignedHandler handler) {
        server.on(path, p -> {
            String account = p.getOrDefault("account", "");
            Session session = sessions.get(account);
            if (session == null || !session.token.equals(p.get("token"))
                    || System.currentTimeMillis() - session.issuedAt > tokenLifetimeMillis) {
                return StubServer.fail("99", "token已过期");
            }
            return handler.handle(account, p);
        });
    }

    /** Issues a new token to an account that has none yet or that shows its last one. */
    String token(Map<String, String> p) {
        String account = p.getOrDefault("account", "");
        Session session = sessions.get(account);
        if (account.isEmpty() || session != null && !session.token.equals(p.get("token"))) {
            return StubServer.fail("99", "token无效");
        }
        session = new Session();
        session.token = UUID.randomUUID().toString().replace("-", "");
        session.issuedAt = System.currentTimeMillis();
        sessions.put(account, session);
        JSONObject data = new JSONObject();
        data.put("token", session.token);
        return StubServer.ok(data);
    }

    synchronized int nextId() {
        return nextId++;
    }

    Map<String, String> profile(String account) {
        return profiles.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
    }

    /** The action's reply for the news item that "nid" names, or "11" when it is gone. */
    String onNews(Map<String, String> p, java.util.function.Function<News, String> action) {
        News item = news.get(p.getOrDefault("nid", ""));
        if (item == null || item.deleted) {
            return StubServer.fail("11", "新鲜事已被删除");
        }
        synchronized (item) {
            return action.apply(item);
        }
    }

    String onComment(String account, Map<String, String> p, boolean delete) {
        Comment comment = comments.get(Integer.parseInt(p.getOrDefault("cid", "0")));
        if (comment == null) {
            return StubServer.fail("02", "评论不存在");
        }
        if (!delete) {
            comment.read = true;
        } else if (!comment.author.equals(account)) {
            return StubServer.fail("03", "无权删除");
        } else {
            comments.remove(comment.cid);
        }
        return StubServer.ok(null);
    }
}
