/*
 * Takes a message id from its Intent, queries that snap message from the server, and passes the
 * result to show(), or null on failure. show() stores it in snapMsg and runs
 * SnapMsgCommentRunnable. The package-visible snapMsg, createCommentsFragment and switchContent
 * are there for that runnable.
 */
package com.cyraren.smart.main.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.cyraren.smart.R;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.main.fragment.CommentsFragment;

/**
 * The comments of one snap message. The message is loaded from the server first; without it the
 * page says so and closes.
 */
public class SnapMsgCommentActivity extends Activity {
    static final String EXTRA_NID = "nid";

    JSONObject snapMsg;
    CommentsFragment commentsFragment;

    public static void start(Context context, String nid) {
        Intent intent = new Intent(context, SnapMsgCommentActivity.class);
        intent.putExtra(EXTRA_NID, nid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap_msg_comment);
        // The answer can come after the user has left, which show() checks.
        JoyCommClient2.getInstance().querySnapNews(SessionConfig.getAccount(), SessionConfig.getToken(), getIntent().getStringExtra(EXTRA_NID), new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                show((JSONObject) response);
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                // A failure passes null rather than the error, so the page learns only that no
                // message came.
                show(null);
            }
        });
    }

    private void show(JSONObject message) {
        // A page already left takes no fragment.
        if (!isDestroyed()) {
            snapMsg = message;
            // Run directly on the callback's thread, not posted to a Handler.
            new SnapMsgCommentRunnable(this).run();
        }
    }

    Fragment createCommentsFragment() {
        // snapMsg must be non-null here, since toJSONString is called on it to pass the message to
        // the fragment as text.
        return CommentsFragment.newInstance(snapMsg.toJSONString());
    }

    Fragment switchContent(Fragment fragment) {
        // commitAllowingStateLoss lets the replace go through even after onSaveInstanceState, for
        // example when the server answers while the page is in the background; the change may then
        // be lost on restore.
        getFragmentManager().beginTransaction().replace(R.id.comments_container, fragment).commitAllowingStateLoss();
        return fragment;
    }
}
