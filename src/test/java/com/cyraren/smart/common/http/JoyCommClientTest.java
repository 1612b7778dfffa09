/*
 * Drives JoyCommClient and JoyCommClient2 against a StubServer and compares what the client stored
 * with the server's AppApi state. Each test starts a fresh server, signed in as alice with no
 * token. signIn refreshes the token and copies it into SessionConfig, and the report calls then
 * pass that token along. Replies arrive on other threads, so each check waits through await.
 */
package com.cyraren.smart.common.http;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.ServerTestSupport;
import com.cyraren.smart.config.SessionConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JoyCommClientTest {
    private StubServer server;
    private AppApi api;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
        api = server.area(AppApi.class);
        SessionConfig.setAccount("alice");
        SessionConfig.setToken(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() throws InterruptedException {
        JoyCommClient.getInstance().refreshToken();
        // Waits for both sides: the token the client stored and the server's session for alice.
        await(() -> AccountStorage.getToken() != null && api.sessions.containsKey("alice"));
        SessionConfig.setToken(AccountStorage.getToken());
    }

    @Test
    public void tokenRefreshStoresTheServersNewToken() throws Exception {
        signIn();
        assertEquals(api.sessions.get("alice").token, AccountStorage.getToken());
        assertEquals(AccountStorage.getToken(), SessionConfig.getToken());

        String first = AccountStorage.getToken();
        JoyCommClient.getInstance().refreshToken();
        // The second refresh must replace the token, and waiting until the stored token differs
        // from the first one shows that the new reply has landed.
        await(() -> !first.equals(AccountStorage.getToken()));
        assertEquals(api.sessions.get("alice").token, AccountStorage.getToken());
    }

    @Test
    public void reportReplyReachesTheCallback() throws Exception {
        signIn();
        RecordingCallback report = new RecordingCallback();
        JoyCommClient2.getInstance().reportUser("alice", SessionConfig.getToken(), "bob", "spam", report);
        await(() -> report.done);
        assertNull(report.code);
        assertEquals("alice -> bob: spam", api.userReports.get(0));
    }

    @Test
    public void rejectedTokenFailsTheCallAndRefreshesTheToken() throws Exception {
        signIn();
        String stale = SessionConfig.getToken();
        // With this lifetime the test expects the server to refuse the stale token: the call fails
        // with code "-1", no report is recorded, and the client fetches a new token.
        api.tokenLifetimeMillis = -1;
        RecordingCallback report = new RecordingCallback();
        JoyCommClient2.getInstance().reportUser("alice", stale, "bob", "spam", report);
        // The refresh completes separately from the failed call, so the test waits for both
        // conditions.
        await(() -> report.done && !stale.equals(AccountStorage.getToken()));
        assertEquals("-1", report.code);
        assertEquals("token检查失败", report.message);
        assertTrue(api.userReports.isEmpty());
        assertEquals(api.sessions.get("alice").token, AccountStorage.getToken());
    }

    @Test
    public void transportFailureReachesTheCallbackAsMinusOne() throws Exception {
        // The server is stopped before any request is sent, so checkUpdate gets no reply and the
        // failure comes from the transport.
        server.stop();
        RecordingCallback callback = new RecordingCallback();
        JoyCommClient2.getInstance().checkUpdate(1, callback);
        await(() -> callback.done);
        assertEquals("-1", callback.code);
        assertNotEquals(null, callback.message);
    }
}
