/*
 * Tests AlticastApi and AlticastClient against a MockWebServer that upgrades each connection to a
 * websocket answered by a scripted Peer. Each test enqueues one Peer per connection it expects,
 * and the client connects to the server's loopback address. The first test runs a load, a tuner
 * subscription and a tune answered with a pushed update; the second checks which close codes lead
 * to a new session; the third checks that a failed session never reaches RxJava's global error
 * handler. awaitOnMain pumps values delivered through the main looper, since Robolectric runs that
 * looper only when told to.
 */
package com.raltania.alticast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltania.alticast.objects.DomainInfo;
import com.raltania.alticast.objects.Tuner;
import com.raltania.alticast.objects.TunerStatus;
import com.raltania.websocketapi.WebSocketMessage;
import com.raltania.websocketapi.WebSocketSession;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Alticast JSON-RPC client against a websocket peer on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlticastApiTest {

    /**
     * Started fresh before each test and shut down after it, so enqueued peers and request counts
     * never carry over between tests.
     */
    private MockWebServer mServer;

    /** Answers the calls the way the device's unifiedtv service does. */
    private static final class Peer extends WebSocketListener {
        /**
         * Filled on the websocket thread and read by the test thread, so it needs a thread-safe
         * queue that also allows waiting with a timeout.
         */
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        final CountDownLatch opened = new CountDownLatch(1);
        /**
         * Volatile because onOpen writes it on the websocket thread, while tests read it after
         * waiting on opened.
         */
        volatile WebSocket socket;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            opened.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Every request is recorded before any reply, so tests can check what was sent, even
            // for methods that get no answer.
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            received.add(request);
            int id = request.get("id").getAsInt();
            switch (request.get("method").getAsString()) {
                case "queryDomains":
                    reply(webSocket, id, "[{\"id\":\"atsc1\",\"display\":\"ATSC 1.0\",\"description\":\"Antenna\"}]");
                    break;
                case "subscribe":
                    reply(webSocket, id, "{}");
                    break;
                case "getTunerStatus":
                    reply(webSocket, id, "[{\"tunerId\":\"t0\",\"locked\":false,\"location\":\"\",\"snr\":0,\"ber\":0}]");
                    break;
                case "requestTune":
                    String location = request.getAsJsonObject("params").get("location").getAsString();
                    reply(webSocket, id, "{\"tunerId\":\"t0\"}");
                    // Sent after the reply and without an id, so it is a JSON-RPC notification,
                    // not a response; it echoes the requested location so the test can match the
                    // tuner update to its tune.
                    webSocket.send("{\"jsonrpc\":\"2.0\",\"method\":\"updateTuneState\",\"params\":"
                            + "{\"tunerId\":\"t0\",\"domainId\":\"atsc1\",\"location\":\"" + location
                            + "\",\"state\":\"locked\"}}");
                    break;
                default:
                    // Left unanswered.
                    break;
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Closing back with the same code and reason finishes the close handshake the client
            // started.
            webSocket.close(code, reason);
        }

        private static void reply(WebSocket webSocket, int id, String result) {
            // The id is echoed so the client can match the reply to its call; result is inserted
            // as raw JSON text.
            webSocket.send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + result + "}");
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private Peer enqueuePeer() {
        Peer peer = new Peer();
        // A queue-based MockWebServer serves enqueued responses in order, one per connection, so
        // each Peer answers exactly one connection.
        mServer.enqueue(new MockResponse().withWebSocketUpgrade(peer));
        return peer;
    }

    private URI uri() {
        return URI.create("ws://" + mServer.getHostName() + ":" + mServer.getPort() + "/unifiedtv");
    }

    /** Runs the main looper until the observer has the given number of values. */
    private static <T> void awaitOnMain(TestObserver<T> observer, int count) throws InterruptedException {
        // The 5-second deadline keeps a missing value from hanging the test, and the assert after
        // the loop reports the shortfall; the 10 ms sleep gives the socket thread time to deliver
        // between idles.
        long deadline = System.currentTimeMillis() + 5000;
        while (observer.values().size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, observer.values().size());
    }

    @Test
    public void loadsDomainsAndTunersAndFollowsTuneNotifications() throws Exception {
        Peer peer = enqueuePeer();
        AlticastApi api = new AlticastApi(new AlticastClient().openSession(uri()));
        api.load();

        // The timeout turns a missing reply into a failure rather than a test that blocks forever.
        DomainInfo domainInfo = api.subscribeDomainInfo().timeout(5, TimeUnit.SECONDS).blockingFirst();
        assertEquals("atsc1", domainInfo.getDomains().get(0).getId());

        TestObserver<TunerStatus> tuners = api.subscribeTunerStatus().test();
        awaitOnMain(tuners, 1);
        // The first value matches the scripted getTunerStatus reply, where t0 is unlocked.
        assertFalse(tuners.values().get(0).getTuners().get(0).getLocked());

        // The tune call is answered with the tuner, and the pushed update locks that tuner.
        assertEquals("t0", api.requestTune(183000000L, "atsc1").timeout(5, TimeUnit.SECONDS).blockingGet());
        awaitOnMain(tuners, 2);
        Tuner tuner = tuners.values().get(1).getTuners().get(0);
        assertTrue(tuner.getLocked());
        // requestTune(183000000L, "atsc1") goes out as location "atsc1:183000000", which the Peer
        // echoes in its pushed update.
        assertEquals("atsc1:183000000", tuner.getLocation());

        JsonObject tune = null;
        // Keeps the last requestTune among all requests the peer recorded.
        for (JsonObject request : peer.received) {
            if (request.get("method").getAsString().equals("requestTune")) {
                tune = request;
            }
        }
        assertEquals("2.0", tune.get("jsonrpc").getAsString());
        assertEquals("atsc1:183000000", tune.getAsJsonObject("params").get("location").getAsString());
        api.unload();
    }

    @Test
    public void reconnectsOnlyAfterClose4001() throws Exception {
        Peer first = enqueuePeer();
        Peer second = enqueuePeer();
        // Subscribing opens the first connection; each later value is a session opened by a
        // reconnect.
        TestObserver<AlticastSession> sessions = new AlticastClient().openSession(uri()).test();
        sessions.awaitCount(1);
        assertTrue(first.opened.await(5, TimeUnit.SECONDS));

        // A call still waiting when the connection closes fails with SessionClosedError.
        AlticastSession session = sessions.values().get(0);
        TestObserver<WebSocketMessage> pending =
                session.call(new AlticastRequest.Call(41, "hang", null, 2.0)).test();
        // Waiting until the peer has the call makes sure it was sent before the connection is
        // closed.
        first.received.poll(5, TimeUnit.SECONDS);
        first.socket.close(WebSocketSession.CLOSE_CODE_SESSION_DISCONNECTED_SHOULD_RECONNECT, "reconnect");
        pending.await(5, TimeUnit.SECONDS);
        pending.assertError(WebSocketSession.SessionClosedError.class);

        // Close code 4001 opens a new session.
        sessions.awaitCount(2);
        assertTrue(second.opened.await(5, TimeUnit.SECONDS));

        // Any other close code ends the stream without reconnecting.
        second.socket.close(WebSocketSession.CLOSE_CODE_NORMAL, "bye");
        sessions.await(5, TimeUnit.SECONDS);
        sessions.assertComplete();
        assertEquals(2, sessions.values().size());
        // Two upgrade requests in total, so the normal close opened no third connection.
        assertEquals(2, mServer.getRequestCount());

        // A message without an ID cannot be a call.
        sessions.values().get(1).call(new WebSocketMessage() { }).test()
                .assertError(IllegalArgumentException.class);
    }

    @Test
    public void failedDomainQueryIsNotAnUnhandledError() {
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Errors RxJava cannot hand to any observer go to this handler; the reset in finally
        // restores the default for later tests, and the assert message prints anything collected.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            // No session can be opened, so the domain query fails.
            AlticastApi api = new AlticastApi(Observable.<AlticastSession>error(new IOException("offline")));
            api.load();
            api.unload();
            assertTrue(unhandled.toString(), unhandled.isEmpty());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
