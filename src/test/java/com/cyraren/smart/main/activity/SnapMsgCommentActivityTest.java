/*
 * Tests the news comments screen against the stub server's AppApi data, seeded by the base class
 * helpers news(...) and comment(...). The first test reaches the screen the way a user does, by
 * clicking the single item in RecentNewsActivity and reusing the intent that click starts. The
 * other tests start the activity directly with EXTRA_NID. The message line reads "author: text (赞
 * likes)" and each comment line reads "author: text". Replies are asynchronous, so each check that
 * depends on the server waits for the list, text or server state to change.
 */
package com.cyraren.smart.main.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyraren.smart.R;
import com.cyraren.smart.main.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppApi;

@RunWith(RobolectricTestRunner.class)
public class SnapMsgCommentActivityTest extends ServerTestBase {

    @Test
    public void opensTheCommentsOfANewsItemAndComments() {
        AppApi.News news = news("n1", "alice", "hello");
        AppApi.Comment comment = comment(100, "n1", "bob", "nice");

        RecentNewsActivity recent = Robolectric.buildActivity(RecentNewsActivity.class).setup().get();
        ListView list = recent.findViewById(R.id.recent_news_list);
        // The recent list fills from a server reply, so clicking waits until the one seeded item
        // is shown.
        await(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(recent).getNextStartedActivity();

        SnapMsgCommentActivity activity = Robolectric.buildActivity(SnapMsgCommentActivity.class, intent).setup().get();
        // The content view and the comments fragment exist only after the message has loaded.
        await(() -> activity.commentsFragment != null && activity.findViewById(R.id.snap_content) != null);
        assertEquals("alice: hello (赞 0)", ((TextView) activity.findViewById(R.id.snap_content)).getText().toString());
        ListView comments = activity.findViewById(R.id.comments_list);
        assertEquals("bob: nice", comments.getAdapter().getItem(0));
        // Showing the comments marks bob's comment read on the server, in a separate request that
        // completes later.
        await(() -> comment.read);

        ((EditText) activity.findViewById(R.id.comment_input)).setText("thanks");
        activity.findViewById(R.id.comment_send).performClick();
        await(() -> comments.getAdapter().getCount() == 2);
        // The new comment's position in the list is not fixed, so either slot is accepted.
        assertTrue(comments.getAdapter().getItem(0).equals("alice: thanks") || comments.getAdapter().getItem(1).equals("alice: thanks"));
        activity.findViewById(R.id.snap_like).performClick();
        // The like shows up in the content line only after the server reply, as the count going
        // from 0 to 1.
        await(() -> ((TextView) activity.findViewById(R.id.snap_content)).getText().toString().endsWith("(赞 1)"));
        assertTrue(news.likes.contains("alice"));
    }

    @Test
    public void deletesOnlyOwnCommentsAndReportsTheMessage() {
        AppApi.News news = news("n2", "bob", "look");
        comment(200, "n2", "alice", "hi");
        comment(201, "n2", "bob", "hi");
        Intent intent = new Intent().putExtra(SnapMsgCommentActivity.EXTRA_NID, "n2");
        SnapMsgCommentActivity activity = Robolectric.buildActivity(SnapMsgCommentActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.comments_list) != null);
        ListView comments = activity.findViewById(R.id.comments_list);
        assertEquals(2, comments.getAdapter().getCount());

        // Item 1 is bob's comment, because item 0 is the one removed below (id 200, alice's).
        // Clicking someone else's comment opens no dialog.
        shadowOf(comments).performItemClick(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(comments).performItemClick(0);
        // The positive button confirms the delete of alice's own comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> comments.getAdapter().getCount() == 1);
        assertFalse(app.comments.containsKey(200));

        activity.findViewById(R.id.snap_report).performClick();
        // Item 0 of the report dialog is the reason the server stores as "user: reason" in
        // news.reports.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> "已举报".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice: 垃圾广告", news.reports.get(0));
    }

    @Test
    public void aMissingMessageSaysSoAndCloses() {
        Intent intent = new Intent().putExtra(SnapMsgCommentActivity.EXTRA_NID, "n404");
        SnapMsgCommentActivity activity = Robolectric.buildActivity(SnapMsgCommentActivity.class, intent).setup().get();
        // An unknown id makes the load fail, so the activity toasts and finishes on its own.
        await(activity::isFinishing);
        assertEquals("获取信息失败", ShadowToast.getTextOfLatestToast());
        // The fragment is never created when the message does not load.
        assertEquals(null, activity.commentsFragment);
    }
}
