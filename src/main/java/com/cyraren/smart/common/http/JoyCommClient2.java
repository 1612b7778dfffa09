/*
 * One method per server action. Each builds a form with account, token and its own fields, then
 * sends it through JoyCommClient's shared client together with a reply parser. Each parser
 * receives this instance and the caller's callback, and runs on the main thread once the reply
 * arrives. Requests whose token is null skip JoyCommClient's expired-token check.
 */
package com.cyraren.smart.common.http;

import java.util.HashMap;
import java.util.Map;

/**
 * App 服务器的各项业务请求；每个请求的回复由对应的解析器交给 ResultCallback
 */
public class JoyCommClient2 {

    /** Appended to the base URL, then the version, to download that version's APK. */
    public static final String APK_DOWNLOAD_PATH = "/app/download/";

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one instance.
     */
    private static JoyCommClient2 instance;

    public static synchronized JoyCommClient2 getInstance() {
        if (instance == null) {
            instance = new JoyCommClient2();
        }
        return instance;
    }

    /**
     * Extra values are consumed in key/value pairs, and a trailing odd value is dropped: ("a",
     * "1", "b") adds only a=1. account and token are always put, even when null, and are sent as
     * empty strings.
     */
    private static Map<String, String> params(String account, String token, String... pairs) {
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("token", token);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * JoyCommClient chooses the reply path by the token parameter: a non-null token runs the
     * expiry check, and a null token delivers the reply directly.
     */
    private void send(String path, Map<String, String> params, JoyCommClient.ResponseListener listener) {
        JoyCommClient.getInstance().request(path, params, listener);
    }

    public void checkUpdate(int versionCode, Callbacks.ResultCallback callback) {
        // Sent before sign-in with null account and token, so the version is the only field with
        // content and no token check runs.
        send("/app/checkupdate", params(null, null, "version", String.valueOf(versionCode)), new CheckUpdateResponse(this, callback));
    }

    public void logout(String account, String token, Callbacks.ResultCallback callback) {
        send("/user/logout", params(account, token), new LogoutCallback(this, callback));
    }

    public void sendFeedback(String account, String token, String content, Callbacks.ResultCallback callback) {
        send("/feedback", params(account, token, "content", content), new SendFeedbackResponse(this, callback));
    }

    public void getUserInfo(String account, String token, String userId, Callbacks.ResultCallback callback) {
        // The parser also receives the requested user id, since the reply is handled per user.
        send("/user/info", params(account, token, "uid", userId), new UserInfoHandler(this, callback, userId));
    }

    public void updateUserInfo(String account, String token, String key, String value, Callbacks.ResultCallback callback) {
        send("/user/update", params(account, token, "key", key, "value", value), new UpdateUserInfoResponse(this, callback));
    }

    public void updateEducation(String account, String token, String school, String year, String level, Callbacks.ResultCallback callback) {
        send("/user/education", params(account, token, "school", school, "year", year, "level", level), new UpdateEducationResponse(this, callback));
    }

    public void setContactMatch(String account, String token, boolean on, Callbacks.ResultCallback callback) {
        // The requested state travels both as the "on" field and into SetMatchResponse, which is
        // given the boolean itself.
        send("/user/match", params(account, token, "on", String.valueOf(on)), new SetMatchResponse(this, callback, on));
    }

    public void reportUser(String account, String token, String userId, String reason, Callbacks.ResultCallback callback) {
        send("/user/report", params(account, token, "uid", userId, "reason", reason), new ReportUserCallback(this, callback));
    }

    public void sendNews(String account, String token, String content, Callbacks.ResultCallback callback) {
        send("/news/send", params(account, token, "content", content), new SendNewsCallback(this, callback));
    }

    public void addLike(String account, String token, String newsId, Callbacks.ResultCallback callback) {
        send("/news/like", params(account, token, "nid", newsId), new AddLikeResponse(this, callback));
    }

    public void reportNews(String account, String token, String newsId, String reason, Callbacks.ResultCallback callback) {
        send("/news/report", params(account, token, "nid", newsId, "reason", reason), new ReportNewsCallback(this, callback));
    }

    public void markRecentNews(String account, String token, Callbacks.ResultCallback callback) {
        send("/news/recent/mark", params(account, token), new MarkRecentNewsCallback(this, callback));
    }

    public void sendSnapNews(String account, String token, String newsId, String content, Callbacks.ResultCallback callback) {
        send("/snapnews/send", params(account, token, "nid", newsId, "content", content), new SendSnapNewsCallback(this, callback));
    }

    public void markSnapNews(String account, String token, String commentId, Callbacks.ResultCallback callback) {
        send("/snapnews/mark", params(account, token, "cid", commentId), new MarkSnapNewsCallback(this, callback));
    }

    public void deleteSnapNews(String account, String token, String commentId, Callbacks.ResultCallback callback) {
        send("/snapnews/delete", params(account, token, "cid", commentId), new DeleteSnapNewsCallback(this, callback));
    }

    // Education lists, recent news and snap messages (the education wizard and the news screens).

    public void queryProvinces(String account, String token, Callbacks.ResultCallback callback) {
        // Lists the provinces; each of their ids can then be passed to querySchools.
        send("/edu/provinces", params(account, token), new ProvinceListResponse(this, callback));
    }

    public void querySchools(String account, String token, String provinceId, Callbacks.ResultCallback callback) {
        send("/edu/schools", params(account, token, "province_id", provinceId), new SchoolListResponse(this, callback));
    }

    public void queryRecentNews(String account, String token, Callbacks.ResultCallback callback) {
        send("/news/recent", params(account, token), new RecentNewsListResponse(this, callback));
    }

    public void clearRecentNews(String account, String token, Callbacks.ResultCallback callback) {
        // Its reply is handled by ClearRecentNewsResponse, which passes null to onSuccess.
        send("/news/recent/clear", params(account, token), new ClearRecentNewsResponse(this, callback));
    }

    public void querySnapNews(String account, String token, String newsId, Callbacks.ResultCallback callback) {
        send("/news/snap", params(account, token, "nid", newsId), new SnapNewsResponse(this, callback));
    }

    // The own profile (nick, head, birthday, photos) and matching phone-book numbers to users.

    public void getContactInfo(String account, String token, Callbacks.ResultCallback callback) {
        // The reply is mapped to a UserExtInfo by ContactInfoResponse.
        send("/user/profile", params(account, token), new ContactInfoResponse(this, callback));
    }

    public void matchContacts(String account, String matchKey, String phones, Callbacks.ResultCallback callback) {
        // The match key takes the token's place and the token is null, so this reply is never
        // checked for an expired token.
        send("/contact/match", params(account, null, "matchkey", matchKey, "phones", phones), new MatchContactsResponse(this, callback));
    }
}
