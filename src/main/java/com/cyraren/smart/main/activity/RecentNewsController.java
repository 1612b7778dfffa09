/*
 * Keeps two lists in parallel: news holds the raw JSON objects and lines their display text.
 * show() rebuilds both from a query response or, after clearing, from an empty array. The adapter
 * is backed by lines while a click reads news at the same position, so the two lists must keep the
 * same length and order. Every request uses the current account and token from SessionConfig.
 */
package com.cyraren.smart.main.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the recent news list into the screen's ListView, marks it read, and clears it.
 */
class RecentNewsController implements AdapterView.OnItemClickListener {
    /**
     * Shared callback for the mark requests, whose success or failure is never shown to the user.
     */
    static final Callbacks.ResultCallback IGNORE = new Callbacks.ResultCallback() {
        @Override
        public void onSuccess(Object response) {
        }

        @Override
        public void onFailed(String errorCode, String errorMsg) {
        }
    };

    final RecentNewsActivity activity;
    final List<JSONObject> news = new ArrayList<>();
    final List<String> lines = new ArrayList<>();
    final ArrayAdapter<String> adapter;

    RecentNewsController(RecentNewsActivity newsActivity, ListView list) {
        activity = newsActivity;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, lines);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    void loadNews() {
        JoyCommClient2.getInstance().queryRecentNews(SessionConfig.getAccount(), SessionConfig.getToken(), new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // The list is drawn before the mark request is sent, and a failed mark leaves the
                // list as shown.
                show((JSONArray) response);
                // The server records when the account last saw its news.
                JoyCommClient2.getInstance().markRecentNews(SessionConfig.getAccount(), SessionConfig.getToken(), IGNORE);
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                // On failure the list keeps its previous content and only a toast appears.
                Utils.showShortToast(activity, errorMsg);
            }
        });
    }

    void clearNews() {
        JoyCommClient2.getInstance().clearRecentNews(SessionConfig.getAccount(), SessionConfig.getToken(), new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // The list is emptied only after the server reports success, so a failed clear
                // leaves it as it was.
                show(new JSONArray());
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                Utils.showShortToast(activity, errorMsg);
            }
        });
    }

    private void show(JSONArray items) {
        news.clear();
        lines.clear();
        // Each unread item sends its own mark request by its cid, so five unread items send five
        // requests. A missing account or content field shows as the text null.
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            news.add(item);
            // Seen news no longer count for the home screen's red dot.
            if (!item.getBooleanValue("read")) {
                JoyCommClient2.getInstance().markSnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), item.getString("cid"), IGNORE);
            }
            lines.add(item.getString("account") + ": " + item.getString("content"));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the comments of the message named by the tapped item's nid.
        SnapMsgCommentActivity.start(activity, news.get(position).getString("nid"));
    }
}
