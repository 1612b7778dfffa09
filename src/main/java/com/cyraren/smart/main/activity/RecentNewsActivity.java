package com.cyraren.smart.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 最近新鲜事与提醒页。Smallest version for the home screen's tips button; the news step completes
 * it.
 */
public class RecentNewsActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, RecentNewsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("提醒");
        setContentView(title);
    }
}
