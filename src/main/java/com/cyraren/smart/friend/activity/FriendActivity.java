package com.cyraren.smart.friend.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 好友页（首页工具栏和好友通知打开）。Smallest version for the home screen; the contact step
 * completes it.
 */
public class FriendActivity extends Activity {

    public static void start(Context context) {
        start(context, null);
    }

    /** Opens the page, carrying the extras of a received intent (e.g. a notification). */
    public static void start(Context context, Intent extras) {
        Intent intent = new Intent(context, FriendActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("好友");
        setContentView(title);
    }
}
