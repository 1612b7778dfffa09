/*
 * Sets up the news list with its empty view and hands loading, item taps and clearing to
 * RecentNewsController, kept in a package-visible field. The clear button opens an OK/Cancel
 * dialog whose RecentNewsDialogListener gets this activity. loadNews runs once per onCreate, so
 * returning to the screen does not reload the list.
 */
package com.cyraren.smart.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.cyraren.smart.R;
import com.netease.nim.uikit.common.ui.dialog.EasyAlertDialogHelper;

/**
 * The account's recent news (comments on its snap messages). Opening marks them read; a tapped
 * item opens that message's comments; "clear" deletes them all after a confirmation.
 */
public class RecentNewsActivity extends Activity {
    RecentNewsController newsController;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RecentNewsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_news);
        ListView list = (ListView) findViewById(R.id.recent_news_list);
        // The empty view shows whenever the adapter is empty, which includes the time before the
        // first load answers.
        list.setEmptyView(findViewById(R.id.recent_news_empty));
        newsController = new RecentNewsController(this, list);
        findViewById(R.id.recent_news_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyAlertDialogHelper.createOkCancelDialog(RecentNewsActivity.this, null,
                        getString(R.string.recent_news_clear_confirm), true, new RecentNewsDialogListener(RecentNewsActivity.this)).show();
            }
        });
        newsController.loadNews();
    }
}
