/*
 * Feeds reply bodies straight into the response callbacks' onResponse, with no network involved,
 * and checks what reaches a RecordingCallback.
 */
package com.cyraren.smart.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply code rule the parsers share: characters 4-5 of "code" give the outcome. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {

    /**
     * onResponse runs on the test thread, so done must already be true when it returns.
     */
    private RecordingCallback parse(String body, int code, String error) {
        RecordingCallback callback = new RecordingCallback();
        new ReportNewsCallback(JoyCommClient2.getInstance(), callback).onResponse(body, code, error);
        assertTrue(callback.done);
        return callback;
    }

    @Test
    public void outcomeComesFromCodeCharactersFourAndFive() {
        RecordingCallback ok = parse("{\"code\":\"770100\",\"message\":\"ok\"}", 0, null);
        assertNull(ok.code);
        assertNull(ok.value);

        // In "100007", positions 4 and 5 (counting from zero) hold "07", which becomes the failure
        // code; in "770100" they hold "00", which counts as success whatever the first four
        // characters are.
        RecordingCallback failed = parse("{\"code\":\"100007\",\"message\":\"已举报\"}", 0, null);
        assertEquals("07", failed.code);
        assertEquals("已举报", failed.message);
    }

    @Test
    public void badJsonAndTransportErrorsFail() {
        assertEquals("-1", parse("<html>", 0, null).code);
        // A negative code with an error text counts as a transport failure, giving code "-1" and
        // the error text as the message.
        RecordingCallback transport = parse("", -1, "timeout");
        assertEquals("-1", transport.code);
        assertEquals("timeout", transport.message);
    }

    @Test
    public void specialOutcomesGetTheirOwnMessages() {
        RecordingCallback like = new RecordingCallback();
        new AddLikeResponse(JoyCommClient2.getInstance(), like).onResponse("{\"code\":\"100011\",\"message\":\"x\"}", 0, null);
        assertEquals("新鲜事已被删除", like.message);

        RecordingCallback sent = new RecordingCallback();
        new SendSnapNewsCallback(JoyCommClient2.getInstance(), sent).onResponse("{\"code\":\"100000\",\"data\":{\"cid\":7}}", 0, null);
        // assertEquals compares the boxed Integer 7 with the value, so cid must come through as an
        // Integer rather than a Long or a String.
        assertEquals(7, sent.value);
    }
}
