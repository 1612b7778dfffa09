/*
 * Shows one account's avatar full screen; the account arrives as an intent extra. The default head
 * is set first, so the screen is not blank when there is no cached IM card or no avatar URL.
 * Otherwise the avatar URL is loaded through ImageLoading, with a BigHeadLoadListener bound to
 * this activity. Tapping the image finishes the activity.
 */
package com.cyraren.smart.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.profile.adapter.ImageLoading;
import com.netease.nim.uikit.cache.NimUserInfoCache;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

/**
 * A user's avatar at full size; a tap closes it.
 */
public class WatchBiggerHeadImageActivity extends Activity {
    private static final String EXTRA_ACCOUNT = "account";

    ImageView headImage;

    public static void start(Context context, String account) {
        Intent intent = new Intent(context, WatchBiggerHeadImageActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_bigger_head_activity);
        headImage = (ImageView) findViewById(R.id.big_head);
        // This placeholder stays when there is no avatar to load.
        headImage.setImageResource(R.drawable.joy_default_head);
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        NimUserInfo info = NimUserInfoCache.getInstance().getUserInfo(getIntent().getStringExtra(EXTRA_ACCOUNT));
        // An empty or null avatar URL skips the load entirely.
        if (info != null && !TextUtils.isEmpty(info.getAvatar())) {
            ImageLoading.loader(this).loadImage(info.getAvatar(), new BigHeadLoadListener(this));
        }
    }
}
