/*
 * Builds the comment screen from a snap message passed in as JSON text, fills two parallel lists
 * behind an ArrayAdapter, and sends each user action to JoyCommClient2 with the session account
 * and token. A successful action goes through ActionCallback, which calls reload to query the
 * message again by its nid and redraw it through show. The screen therefore shows the server's
 * copy after each action instead of editing the lists locally. Server callbacks check isAdded
 * before using the activity, because a reply can arrive after the fragment is detached.
 */
package com.cyraren.smart.main.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.R;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One snap message and its comments: like or report the message, write a comment, delete one's
 * own comment (tap it). Comments on one's own message are marked read as they are shown.
 */
public class CommentsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_SNAP_MSG = "snapMsg";
    /**
     * Callback that drops both outcomes; show uses it for the mark-read calls, whose results the
     * screen does not wait for.
     */
    private static final Callbacks.ResultCallback IGNORE = new Callbacks.ResultCallback() {
        @Override
        public void onSuccess(Object response) {
        }

        @Override
        public void onFailed(String errorCode, String errorMsg) {
        }
    };

    /**
     * Id of the shown message, set by show and sent with the send, like, report and reload
     * requests; it is null until onCreateView has run show.
     */
    private String nid;
    private TextView contentView;
    private EditText input;
    /**
     * comments and lines are kept in step: lines.get(i) is the display text of comments.get(i),
     * and onItemClick relies on this to map a list position back to a comment.
     */
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static CommentsFragment newInstance(String snapMsg) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SNAP_MSG, snapMsg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comments, container, false);
        contentView = (TextView) root.findViewById(R.id.snap_content);
        input = (EditText) root.findViewById(R.id.comment_input);
        ListView list = (ListView) root.findViewById(R.id.comments_list);
        // The adapter is backed by lines itself, so show only has to refill that list and call
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        root.findViewById(R.id.comment_send).setOnClickListener(this);
        root.findViewById(R.id.snap_like).setOnClickListener(this);
        root.findViewById(R.id.snap_report).setOnClickListener(this);
        // Runs last because show writes into contentView and the adapter, which must exist by
        // then.
        show(JSONObject.parseObject(getArguments().getString(ARG_SNAP_MSG)));
        return root;
    }

    private void show(JSONObject snapMsg) {
        nid = snapMsg.getString("nid");
        // equals is called on the session account, so that value must be non-null here; mine is
        // true when the viewer wrote the message.
        boolean mine = SessionConfig.getAccount().equals(snapMsg.getString("account"));
        // snap_line is formatted with the author, the text and the like count; getIntValue gives 0
        // when likes is absent.
        contentView.setText(getString(R.string.snap_line, snapMsg.getString("account"), snapMsg.getString("content"), snapMsg.getIntValue("likes")));
        JSONArray items = snapMsg.getJSONArray("comments");
        // Both lists are cleared before refilling, so a reload replaces the old comments instead
        // of adding them a second time.
        comments.clear();
        lines.clear();
        // The message is expected to carry a comments array; an empty array leaves both lists
        // empty and the list view blank.
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            comments.add(item);
            lines.add(item.getString("account") + ": " + item.getString("content"));
            // Comments on one's own message that are seen here no longer count as news.
            if (mine && !item.getBooleanValue("read")) {
                // One mark call per unread comment, fired without waiting; a comment with no read
                // field counts as unread because getBooleanValue gives false.
                JoyCommClient2.getInstance().markSnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), item.getString("cid"), IGNORE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void reload() {
        // Fetches the whole message again by nid and redraws it; on failure the server's message
        // is toasted and the hosting activity is closed.
        JoyCommClient2.getInstance().querySnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), nid, new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // The reply may come after the fragment is detached, when getActivity would be
                // null.
                if (isAdded()) {
                    show((JSONObject) response);
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                if (isAdded()) {
                    Utils.showShortToast(getActivity(), errorMsg);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        final String account = SessionConfig.getAccount();
        final String token = SessionConfig.getToken();
        if (v.getId() == R.id.comment_send) {
            // Text is trimmed, so input made only of spaces sends nothing.
            String text = input.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                JoyCommClient2.getInstance().sendSnapNews(account, token, nid, text, new ActionCallback(null) {
                    @Override
                    public void onSuccess(Object response) {
                        // Cleared only on success and before the base onSuccess reloads, so a
                        // failed send keeps the typed text.
                        input.setText("");
                        super.onSuccess(response);
                    }
                });
            }
        } else if (v.getId() == R.id.snap_like) {
            // A like reloads without a toast; the new count appears through show.
            JoyCommClient2.getInstance().addLike(account, token, nid, new ActionCallback(null));
        } else {
            // Any click that is neither send nor like is taken as report, since only these three
            // views use this listener.
            final String[] reasons = getResources().getStringArray(R.array.report_reasons);
            new AlertDialog.Builder(getActivity()).setItems(reasons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen reason text itself, not its index, goes to the server.
                    JoyCommClient2.getInstance().reportNews(account, token, nid, reasons[which], new ActionCallback(getString(R.string.snap_reported)));
                }
            }).show();
        }
    }

    /** A tap on one's own comment offers to delete it. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes comments directly because lines and comments are filled in the same
        // order.
        final JSONObject comment = comments.get(position);
        if (!SessionConfig.getAccount().equals(comment.getString("account"))) {
            return;
        }
        new AlertDialog.Builder(getActivity()).setMessage(R.string.comment_delete_confirm)
                .setPositiveButton(R.string.comment_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion goes by the comment's cid, not the message nid; the list is
                        // redrawn only after the server confirms.
                        JoyCommClient2.getInstance().deleteSnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), comment.getString("cid"), new ActionCallback(null));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /** After an action on the message: an optional toast, then the comments are loaded again. */
    class ActionCallback implements Callbacks.ResultCallback {
        /**
         * Toast text for success, or null for no toast.
         */
        final String doneMessage;

        ActionCallback(String doneMessage) {
            this.doneMessage = doneMessage;
        }

        @Override
        public void onSuccess(Object response) {
            // Once detached, neither the toast nor the reload happens.
            if (!isAdded()) {
                return;
            }
            if (doneMessage != null) {
                Utils.showShortToast(getActivity(), doneMessage);
            }
            reload();
        }

        @Override
        public void onFailed(String errorCode, String errorMsg) {
            if (isAdded()) {
                Utils.showShortToast(getActivity(), errorMsg);
            }
        }
    }
}
