package com.cyraren.smart;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.cyraren.smart.main.service.RecentNewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the server stand-in for a test and waits for replies that OkHttp threads deliver. */
public final class ServerTestSupport {
    private ServerTestSupport() {
    }

    /** Lets the home screen bind the recent-news service (Robolectric binds only what it is given). */
    public static RecentNewsService recentNewsServiceForBinding() {
        RecentNewsService service = Robolectric.buildService(RecentNewsService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, RecentNewsService.class), service.onBind(null));
        return service;
    }

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer();
        server.start();
        return server;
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
                throw new AssertionError("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
