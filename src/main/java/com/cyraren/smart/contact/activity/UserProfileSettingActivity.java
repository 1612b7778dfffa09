package com.cyraren.smart.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 个人资料与设置页。Smallest version for the home screen's avatar button; the contact step
 * completes it.
 */
public class UserProfileSettingActivity extends Activity {
    private static final String EXTRA_ACCOUNT = "account";

    String account;

    public static void start(Context context, String account) {
        Intent intent = new Intent(context, UserProfileSettingActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        TextView title = new TextView(this);
        title.setText(account);
        setContentView(title);
    }
}
