/*
 * Checks the recent-news flow across the home screen's tips button with its red dot, the news list
 * screen and the polling service, against a server seeded through the base class's news and
 * comment helpers. The first test takes a comment through its whole life. Polling raises the dot,
 * opening the list clears it and marks the comment read, clearing empties the list and the count,
 * and a new comment brings the dot back. Time is moved by advancing the main looper 61 seconds,
 * and awaitQuiet first lets pending network replies land.
 */
package com.cyraren.smart.main.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyraren.smart.ServerTestSupport;
import com.cyraren.smart.R;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.main.ServerTestBase;
import com.cyraren.smart.main.service.RecentNewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppApi;

@RunWith(RobolectricTestRunner.class)
public class RecentNewsActivityTest extends ServerTestBase {

    /**
     * True when the tips icon was created from the red-dot drawable.
     */
    private static boolean dot(ImageView tips) {
        return shadowOf(tips.getDrawable()).getCreatedFromResId() == R.drawable.btn_tips_with_reddot;
    }

    @Test
    public void opensAndClearsTheNewsWithTheRedDotFollowing() throws InterruptedException {
        news("n1", "alice", "hello");
        AppApi.Comment first = comment(100, "n1", "bob", "nice");
        // The service is kept so an observer can be registered on it later.
        RecentNewsService service = ServerTestSupport.recentNewsServiceForBinding();

        // The token before start is kept so the refresh can be detected.
        String token = SessionConfig.getToken();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ImageView tips = main.findViewById(R.id.toolbar_btn_tips);
        // The home screen refreshes its token at start; the next poll asks with the new one.
        await(() -> !token.equals(SessionConfig.getToken()));
        // The refresh reply must land first, so the poll below asks with the new token.
        awaitQuiet();
        // Advancing 61 seconds lets a poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> dot(tips));

        // Opening the list clears the dot at once.
        tips.performClick();
        assertTrue(!dot(tips));
        RecentNewsActivity recent = Robolectric.buildActivity(RecentNewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = recent.findViewById(R.id.recent_news_list);
        // Loading the list marks the comment read on the server.
        await(() -> list.getAdapter().getCount() == 1 && first.read);
        // Items show as author, colon, content.
        assertEquals("bob: nice", list.getAdapter().getItem(0));
        awaitQuiet();

        recent.findViewById(R.id.recent_news_clear).performClick();
        // Confirms the clear with the platform's OK label.
        clickDialogButton(recent.getString(android.R.string.ok));
        await(() -> list.getAdapter().getCount() == 0);
        // A registered observer is told the count at once, the home screen's observer with it.
        Integer[] seen = {null};
        // A one-slot array lets the lambda store the count it is told.
        service.register(count -> seen[0] = count, true);
        await(() -> seen[0] != null);
        assertEquals(0, (int) seen[0]);
        assertTrue(!dot(tips));

        // A new comment after the clear must bring the dot back at the next poll.
        comment(101, "n1", "bob", "again");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> dot(tips));
        // Reloads the list directly; only the new comment shows, because the cleared one stays
        // gone.
        recent.newsController.loadNews();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("bob: again", list.getAdapter().getItem(0));
        // Takes the home screen through the rest of its life so nothing of it outlives the test.
        home.pause().stop().destroy();
    }

    @Test
    public void signedOutPollsNothing() throws InterruptedException {
        // Signed out the account is ""; the server would answer an empty account if asked.
        AppApi.Session session = new AppApi.Session();
        session.token = "";
        session.issuedAt = System.currentTimeMillis();
        app.sessions.put("", session);
        SessionConfig.setAccount("");
        SessionConfig.setToken("");
        List<Integer> seen = new ArrayList<>();
        // Any count the service reports is collected here.
        ServerTestSupport.recentNewsServiceForBinding().register(seen::add, true);
        // A second of real time gives an immediate poll the chance to run and be answered.
        Thread.sleep(1000);
        awaitQuiet();
        // No count reported means no poll was answered.
        assertTrue(seen.isEmpty());
    }
}
