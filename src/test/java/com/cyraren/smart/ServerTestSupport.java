package com.cyraren.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.cyraren.smart.main.service.RecentNewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the server stand-in for a test and waits for replies that OkHttp threads deliver. */
public final class ServerTestSupport {
    private ServerTestSupport() {
    }

    /** Robolectric binds no service by itself: hands MainActivity the real RecentNewsService. */
    public static void connectRecentNewsService() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RecentNewsService.class),
                Robolectric.buildService(RecentNewsService.class).create().get().onBind(null));
    }

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer();
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
