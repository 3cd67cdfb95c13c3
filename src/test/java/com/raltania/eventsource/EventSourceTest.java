/*
 * Runs the EventSource client against a MockWebServer on loopback. Each test queues canned
 * responses before it connects. The server starts before each test, and afterwards any source kept
 * in mEventSource is closed before the server shuts down. The tests cover: dispatch by event type;
 * joined multi-line data; ignored comment lines; the retry field and the Last-Event-ID header on
 * reconnect; a 503 that leads to a retry; a wrong content type that closes the source for good;
 * Listeners keeping a new callback when an old subscription is cancelled; and a UTF-8 character
 * split across reads.
 */
package com.raltania.eventsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.observers.TestObserver;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server-sent-events client against a stream served on loopback. */
public class EventSourceTest {

    private MockWebServer mServer;
    /**
     * Kept in a field so tearDown can close it even when an assertion fails partway through.
     */
    private EventSource mEventSource;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stays null in tests that never build a source, such as the Listeners test.
        if (mEventSource != null) {
            mEventSource.close();
        }
        mServer.shutdown();
    }

    /**
     * Serves the content type the client needs; the second test shows that another type fails the
     * source.
     */
    private static MockResponse stream(String body) {
        // The delay lets the test add its listeners before the first data arrives.
        return new MockResponse()
                .setHeader("Content-Type", "text/event-stream")
                .setHeadersDelay(300, TimeUnit.MILLISECONDS)
                .setBody(body);
    }

    private URI uri() {
        return mServer.url("/notifications/stream").uri();
    }

    @Test
    public void deliversEventsByTypeAndReconnectsWithLastEventID() throws Exception {
        // The first block sets a 200 ms retry, last ID 7 and type refresh_objects. The comment
        // line is skipped, and the two data lines of the second block join with a newline into one
        // message.
        mServer.enqueue(stream("retry: 200\n"
                + "id: 7\n"
                + "event: refresh_objects\n"
                + "data: [\"/recordings/series/1\"]\n\n"
                + ": keep-alive\n"
                + "data: hello\n"
                + "data: world\n\n"));
        // Served on the reconnect that follows the first stream's end.
        mServer.enqueue(stream("event: offline\ndata: {\"reason\":\"channel\"}\n\n"));

        // The lambda returns the headers for each connection; the first recorded request is
        // checked for the User-Agent it adds.
        mEventSource = new EventSource(uri(), u -> Collections.singletonMap("User-Agent", "Tablo-Android"));
        TestObserver<Event> refresh = mEventSource.getEventObservable("refresh_objects").test();
        TestObserver<Event> messages = mEventSource.getMessageObservable().test();
        TestObserver<Event> offline = mEventSource.getEventObservable("offline").test();
        TestObserver<EventSource.ReadyState> errors = mEventSource.getErrorObservable().test();

        // The timeout makes a source that never opens fail after 5 seconds instead of blocking
        // forever.
        assertEquals(EventSource.ReadyState.OPEN,
                mEventSource.waitUntilOpened().timeout(5, TimeUnit.SECONDS).blockingFirst());
        refresh.awaitCount(1);
        Event event = refresh.values().get(0);
        assertEquals("refresh_objects", event.getType());
        assertEquals("[\"/recordings/series/1\"]", event.getData());
        assertEquals("7", event.getLastEventID());
        // The origin is scheme, host and port, without the path.
        assertEquals("http://" + mServer.getHostName() + ":" + mServer.getPort(), event.getOrigin());

        messages.awaitCount(1);
        assertEquals("hello\nworld", messages.values().get(0).getData());
        // A block with no event line is delivered with the type "message".
        assertEquals("message", messages.values().get(0).getType());

        // The stream ends, so the source reconnects after the server's retry time (in milliseconds) and
        // sends the last event ID it saw.
        offline.awaitCount(1);
        assertEquals("{\"reason\":\"channel\"}", offline.values().get(0).getData());
        errors.awaitCount(1);
        // The error observable reports CONNECTING when the stream ends and a reconnect is pending.
        assertEquals(EventSource.ReadyState.CONNECTING, errors.values().get(0));

        // Requests are taken in the order they arrived: the first connection, then the reconnect.
        RecordedRequest first = mServer.takeRequest(1, TimeUnit.SECONDS);
        RecordedRequest second = mServer.takeRequest(1, TimeUnit.SECONDS);
        // The first connection has seen no id yet, so it sends no Last-Event-ID header.
        assertNull(first.getHeader("Last-Event-ID"));
        assertEquals("Tablo-Android", first.getHeader("User-Agent"));
        assertEquals("7", second.getHeader("Last-Event-ID"));

        // Closing ends every stream.
        mEventSource.close();
        assertEquals(EventSource.ReadyState.CLOSED, mEventSource.getReadyState());
        assertTrue(mEventSource.waitUntilClosed().test().await(1, TimeUnit.SECONDS));
        // await returns true only once the observer has terminated, which shows that close
        // completed the typed event streams.
        assertTrue(refresh.await(1, TimeUnit.SECONDS));
        assertTrue(offline.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void serverErrorRetriesButOtherFailuresCloseForGood() throws Exception {
        // 503 asks for a retry; the second answer opens the stream.
        mServer.enqueue(stream("").setResponseCode(503));
        // A bare "data:" line gives an event whose data is the empty string.
        mServer.enqueue(stream("event: refresh_all\ndata:\n\n"));
        mEventSource = new EventSource(uri());
        TestObserver<Event> refreshAll = mEventSource.getEventObservable("refresh_all").test();
        refreshAll.awaitCount(1);
        assertEquals("", refreshAll.values().get(0).getData());
        mEventSource.close();
        // The 503 stream's end does not start a second connection beside the retry.
        assertEquals(2, mServer.getRequestCount());

        // A stream that is not text/event-stream fails the source: it closes and never opens.
        mServer.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{}"));
        // Kept out of mEventSource; the failure itself leaves it CLOSED, as the last assertion
        // checks.
        EventSource failing = new EventSource(uri());
        TestObserver<EventSource.ReadyState> opened = failing.waitUntilOpened().test();
        opened.await(5, TimeUnit.SECONDS);
        // waitUntilOpened fails with EventSourceClosedException instead of emitting OPEN.
        opened.assertError(EventSourceClosedException.class);
        assertEquals(EventSource.ReadyState.CLOSED, failing.getReadyState());
    }

    @Test
    public void oldSubscriptionAfterClearLeavesNewCallback() {
        Listeners<String> listeners = new Listeners<>();
        ListenerSubscription old = listeners.addCallback("old");
        listeners.clearCallbacks();
        listeners.addCallback("new");
        // Cancelling a subscription made before clearCallbacks must not remove the callback added
        // after it.
        old.unsubscribe();
        assertEquals(Collections.singletonList("new"), listeners.getCallbacks());
    }

    @Test
    public void multiByteCharacterSplitAcrossReadsIsDecodedWhole() throws Exception {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 8185; i++) {
            data.append('a');
        }
        data.append('\u00e9');
        // "data: " and 8185 letters fill 8191 bytes, so the two bytes of the accent straddle the
        // 8192-byte pause.
        mServer.enqueue(stream("data: " + data + "\n\n").throttleBody(8192, 500, TimeUnit.MILLISECONDS));

        mEventSource = new EventSource(uri());
        TestObserver<Event> messages = mEventSource.getMessageObservable().test();
        messages.awaitCount(1);
        // The accented character arrives in two reads but must be decoded as one character,
        // matching the original string.
        assertEquals(data.toString(), messages.values().get(0).getData());
    }
}
