package com.cyraren.smart.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyraren.smart.ServerTestSupport;
import com.cyraren.smart.config.SessionConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import stubserver.AppApi;
import stubserver.StubServer;

/** Starts the server stand-in on loopback and signs "alice" in; helpers wait for its replies. */
public abstract class ServerTestBase {
    protected StubServer server;
    protected AppApi app;

    @Before
    public void startServer() throws Exception {
        awaitNoCalls();
        server = ServerTestSupport.startServer();
        app = server.area(AppApi.class);
        AppApi.Session session = new AppApi.Session();
        session.token = "token-alice";
        session.issuedAt = System.currentTimeMillis();
        app.sessions.put("alice", session);
        SessionConfig.setAccount("alice");
        SessionConfig.setToken(session.token);
    }

    /** A news item on the server. */
    protected AppApi.News news(String nid, String author, String content) {
        AppApi.News news = new AppApi.News();
        news.nid = nid;
        news.author = author;
        news.content = content;
        app.news.put(nid, news);
        return news;
    }

    /** A comment on a news item on the server. */
    protected AppApi.Comment comment(int cid, String nid, String author, String content) {
        AppApi.Comment comment = new AppApi.Comment();
        comment.cid = cid;
        comment.nid = nid;
        comment.author = author;
        comment.content = content;
        app.comments.put(cid, comment);
        return comment;
    }

    @After
    public void stopServer() throws Exception {
        awaitNoCalls();
        server.stop();
    }

    /**
     * Waits until no OkHttp call runs (OkHttp names a thread after the URL while it runs one), so
     * that no late reply, such as a token refresh, reaches another test.
     */
    private static void awaitNoCalls() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Waits until no call runs and the main looper has nothing left, so no late reply changes the token. */
    protected static void awaitQuiet() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            awaitNoCalls();
            shadowOf(Looper.getMainLooper()).idle();
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"))
                && System.currentTimeMillis() < end);
    }

    /** Clicks the button of the latest dialog that shows the text. */
    public static void clickDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(),
                v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the tree (depth first) that matches. */
    protected static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
