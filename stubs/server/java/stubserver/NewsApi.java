package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's news reading (part of {@link StubServer}), on the news and
 * comments that {@link AppApi} keeps: one snap message with its comments, and an account's recent
 * news (the others' comments on its messages, newest first) with "clear all". This object keeps
 * only where each account last cleared ({@code server.area(NewsApi.class)}).
 * <ul>
 * <li>/news/snap (nid): data {nid, account, content, likes, comments [{cid, account, content, read}]};
 * a missing or deleted message fails with "11"</li>
 * <li>/news/recent: data [{cid, nid, account, content, read}]</li>
 * <li>/news/recent/clear: later calls to /news/recent list only newer comments</li>
 * </ul>
 */
public class NewsApi {

    /** Account to the first comment id that its recent news still show. */
    public final Map<String, Integer> clearedBefore = new ConcurrentHashMap<>();

    public static void register(StubServer server) {
        NewsApi news = server.keep(NewsApi.class, new NewsApi());
        AppApi app = server.area(AppApi.class);
        app.signed(server, "/news/snap", (account, p) -> app.onNews(p, item -> {
            JSONObject data = new JSONObject();
            data.put("nid", item.nid);
            data.put("account", item.author);
            data.put("content", item.content);
            data.put("likes", item.likes.size());
            JSONArray comments = new JSONArray();
            for (AppApi.Comment comment : sorted(app)) {
                if (comment.nid.equals(item.nid)) {
                    comments.add(json(comment));
                }
            }
            data.put("comments", comments);
            return StubServer.ok(data);
        }));
        app.signed(server, "/news/recent", (account, p) -> {
            JSONArray list = new JSONArray();
            int from = news.clearedBefore.getOrDefault(account, 0);
            for (AppApi.Comment comment : sorted(app)) {
                AppApi.News item = app.news.get(comment.nid);
                if (comment.cid >= from && item != null && item.author.equals(account) && !comment.author.equals(account)) {
                    list.add(0, json(comment));
                }
            }
            return StubServer.ok(list);
        });
        app.signed(server, "/news/recent/clear", (account, p) -> {
            news.clearedBefore.put(account, sorted(app).stream().mapToInt(c -> c.cid + 1).max().orElse(0));
            return StubServer.ok(null);
        });
    }

    static List<AppApi.Comment> sorted(AppApi app) {
        List<AppApi.Comment> comments = new ArrayList<>(app.comments.values());
        comments.sort((a, b) -> Integer.compare(a.cid, b.cid));
        return comments;
    }

    static JSONObject json(AppApi.Comment comment) {
        JSONObject json = new JSONObject();
        json.put("cid", comment.cid);
        json.put("nid", comment.nid);
        json.put("account", comment.author);
        json.put("content", comment.content);
        json.put("read", comment.read);
        return json;
    }
}
