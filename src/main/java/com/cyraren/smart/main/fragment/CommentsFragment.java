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
 * One snap message and its comments: write a comment, and like, report or delete one (tap it).
 * Opening it marks the account's news about the message read.
 */
public class CommentsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String ARG_SNAP_MSG = "snapMsg";

    private String nid;
    private TextView contentView;
    private EditText input;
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
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        root.findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    JoyCommClient2.getInstance().sendSnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), nid, text, new ActionCallback(null) {
                        @Override
                        public void onSuccess(Object response) {
                            input.setText("");
                            super.onSuccess(response);
                        }
                    });
                }
            }
        });
        JSONObject snapMsg = JSONObject.parseObject(getArguments().getString(ARG_SNAP_MSG));
        nid = snapMsg.getString("nid");
        show(snapMsg);
        JoyCommClient2.getInstance().markSnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), nid, new ActionCallback(null) {
            @Override
            public void onSuccess(Object response) {
            }
        });
        return root;
    }

    private void show(JSONObject snapMsg) {
        contentView.setText(snapMsg.getString("account") + ": " + snapMsg.getString("content"));
        JSONArray items = snapMsg.getJSONArray("comments");
        comments.clear();
        lines.clear();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            comments.add(item);
            lines.add(getString(R.string.comment_line, item.getString("account"), item.getString("content"), item.getIntValue("likes")));
        }
        adapter.notifyDataSetChanged();
    }

    private void reload() {
        JoyCommClient2.getInstance().querySnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), nid, new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String cid = comments.get(position).getString("cid");
        new AlertDialog.Builder(getActivity()).setItems(R.array.comment_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String account = SessionConfig.getAccount();
                String token = SessionConfig.getToken();
                if (which == 0) {
                    JoyCommClient2.getInstance().addLike(account, token, nid, cid, new ActionCallback(null));
                } else if (which == 1) {
                    JoyCommClient2.getInstance().reportNews(account, token, nid, cid, new ActionCallback(getString(R.string.comment_reported)));
                } else {
                    JoyCommClient2.getInstance().deleteSnapNews(account, token, nid, cid, new ActionCallback(null));
                }
            }
        }).show();
    }

    /** After an action on the message: an optional toast, then the comments are loaded again. */
    class ActionCallback implements Callbacks.ResultCallback {
        final String doneMessage;

        ActionCallback(String doneMessage) {
            this.doneMessage = doneMessage;
        }

        @Override
        public void onSuccess(Object response) {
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
