package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's news area (part of {@link StubServer}): snap messages with their
 * comments, each account's recent news, and the APK download. It keeps its own state and answers
 * from it; a missing snap message fails with "11" (deleted).
 * <ul>
 * <li>/news/send (account, content): posts a snap message, data {nid}</li>
 * <li>/news/snap (nid): data {nid, account, content, comments [{cid, account, content, likes}]}</li>
 * <li>/news/snap/comment (account, nid, content): data {cid}; the message's owner gets a recent news
 * item unless it is his own comment</li>
 * <li>/news/snap/delete (account, nid, cid): deletes the comment (its writer or the message's owner)</li>
 * <li>/news/snap/mark (account, nid): marks the account's recent news about that message read</li>
 * <li>/news/snap/report (account, nid, cid), /news/snap/like (nid, cid)</li>
 * <li>/news/recent (account): data [{id, nid, from, content, read}]; /news/recent/mark and
 * /news/recent/clear (account) mark all read and delete all</li>
 * <li>{@link #APK_PATH}&lt;version&gt;: the file named by the system property "stubserver.apk"
 * (by default the app's own resource package, target/resources.ap_)</li>
 * </ul>
 */
public class NewsApi {

    public static final String APK_PATH = "/download/apk/";

    static class Snap {
        String nid, account, content;
        final List<JSONObject> comments = new ArrayList<>();
    }

    final Map<String, Snap> snaps = new ConcurrentHashMap<>();
    final Map<String, List<JSONObject>> recent = new ConcurrentHashMap<>();
    /** Reports as "account nid cid". */
    public final Set<String> reports = new HashSet<>();
    int lastId;

    /** The state of the last server started, for a test's checks. */
    public static NewsApi last;

    public static void register(StubServer server) {
        NewsApi api = new NewsApi();
        last = api;
        server.on("/news/send", api::send);
        server.on("/news/snap", api::snap);
        server.on("/news/snap/comment", api::comment);
        server.on("/news/snap/delete", api::delete);
        server.on("/news/snap/mark", api::markSnap);
        server.on("/news/snap/report", api::report);
        server.on("/news/snap/like", api::like);
        server.on("/news/recent", api::recent);
        server.on("/news/recent/mark", api::markRecent);
        server.on("/news/recent/clear", p -> {
            api.recent.remove(p.get("account"));
            return StubServer.ok(null);
        });
        server.onRaw(APK_PATH, p -> Files.readAllBytes(Paths.get(System.getProperty("stubserver.apk", "target/resources.ap_"))));
    }

    synchronized String send(Map<String, String> p) {
        Snap snap = new Snap();
        snap.nid = String.valueOf(++lastId);
        snap.account = p.get("account");
        snap.content = p.get("content");
        snaps.put(snap.nid, snap);
        JSONObject data = new JSONObject();
        data.put("nid", snap.nid);
        return StubServer.ok(data);
    }

    synchronized String snap(Map<String, String> p) {
        Snap snap = snaps.get(String.valueOf(p.get("nid")));
        if (snap == null) {
            return StubServer.fail("11", "deleted");
        }
        JSONObject data = new JSONObject();
        data.put("nid", snap.nid);
        data.put("account", snap.account);
        data.put("content", snap.content);
        data.put("comments", new JSONArray(new ArrayList<>(snap.comments)));
        return StubServer.ok(data);
    }

    synchronized String comment(Map<String, String> p) {
        Snap snap = snaps.get(String.valueOf(p.get("nid")));
        if (snap == null) {
            return StubServer.fail("11", "deleted");
        }
        JSONObject comment = new JSONObject();
        comment.put("cid", ++lastId);
        comment.put("account", p.get("account"));
        comment.put("content", p.get("content"));
        comment.put("likes", 0);
        snap.comments.add(comment);
        if (!snap.account.equals(p.get("account"))) {
            JSONObject news = new JSONObject();
            news.put("id", ++lastId);
            news.put("nid", snap.nid);
            news.put("from", p.get("account"));
            news.put("content", p.get("content"));
            news.put("read", false);
            recent.computeIfAbsent(snap.account, a -> new ArrayList<>()).add(0, news);
        }
        JSONObject data = new JSONObject();
        data.put("cid", comment.getInteger("cid"));
        return StubServer.ok(data);
    }

    synchronized String delete(Map<String, String> p) {
        Snap snap = snaps.get(String.valueOf(p.get("nid")));
        JSONObject comment = snap == null ? null : find(snap, p.get("cid"));
        if (comment == null) {
            return StubServer.fail("11", "deleted");
        }
        String account = String.valueOf(p.get("account"));
        if (!account.equals(comment.getString("account")) && !account.equals(snap.account)) {
            return StubServer.fail("03", "not your comment");
        }
        snap.comments.remove(comment);
        return StubServer.ok(null);
    }

    synchronized String markSnap(Map<String, String> p) {
        for (JSONObject news : recent.getOrDefault(p.get("account"), new ArrayList<>())) {
            if (news.getString("nid").equals(p.get("nid"))) {
                news.put("read", true);
            }
        }
        return StubServer.ok(null);
    }

    synchronized String report(Map<String, String> p) {
        Snap snap = snaps.get(String.valueOf(p.get("nid")));
        if (snap == null || find(snap, p.get("cid")) == null) {
            return StubServer.fail("11", "deleted");
        }
        reports.add(p.get("account") + " " + snap.nid + " " + p.get("cid"));
        return StubServer.ok(null);
    }

    synchronized String like(Map<String, String> p) {
        Snap snap = snaps.get(String.valueOf(p.get("nid")));
        JSONObject comment = snap == null ? null : find(snap, p.get("cid"));
        if (comment == null) {
            return StubServer.fail("11", "deleted");
        }
        comment.put("likes", comment.getIntValue("likes") + 1);
        return StubServer.ok(null);
    }

    synchronized String recent(Map<String, String> p) {
        return StubServer.ok(new JSONArray(new ArrayList<>(recent.getOrDefault(p.get("account"), new ArrayList<>()))));
    }

    synchronized String markRecent(Map<String, String> p) {
        for (JSONObject news : recent.getOrDefault(p.get("account"), new ArrayList<>())) {
            news.put("read", true);
        }
        return StubServer.ok(null);
    }

    private static JSONObject find(Snap snap, String cid) {
        for (JSONObject comment : snap.comments) {
            if (comment.getString("cid").equals(cid)) {
                return comment;
            }
        }
        return null;
    }
}
