package com.cyraren.smart.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.main.service.RecentNewsService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.AppApi;
import stubserver.StubServer;

/** Starts the server stand-in on loopback and signs "alice" in; helpers wait for its replies. */
public abstract class ServerTestBase {
    protected StubServer server;
    protected AppApi app;

    @Before
    public void startServer() throws Exception {
        awaitNoCalls();
        server = new StubServer();
        server.start();
        app = server.area(AppApi.class);
        AppApi.Session session = new AppApi.Session();
        session.token = "token-alice";
        session.issuedAt = System.currentTimeMillis();
        app.sessions.put("alice", session);
        SessionConfig.setAccount("alice");
        SessionConfig.setToken(session.token);
    }

    /** Lets the home screen bind the recent-news service (Robolectric binds only what it is given). */
    protected static RecentNewsService recentNewsServiceForBinding() {
        RecentNewsService service = Robolectric.buildService(RecentNewsService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, RecentNewsService.class), service.onBind(null));
        return service;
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

    /** Runs the main looper until the condition holds: replies come on OkHttp's threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the button of the latest dialog that shows the text. */
    public static void clickDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
