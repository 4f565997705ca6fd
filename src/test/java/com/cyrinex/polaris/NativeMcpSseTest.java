/*
 * Runs the NativeMcpSse plugin against a local `MockWebServer` that serves a server-sent event
 * stream. `open` is asked to resolve only once an `endpoint` event has arrived, with that endpoint
 * resolved against the stream URL. Later events and the end of the stream come back through the
 * `event` and `error` listeners, which fill blocking queues because they fire off the test thread.
 * The tests also cover a timeout, a rejected URL scheme, an open that is replaced or closed before
 * its endpoint arrives, and a close that produces no error.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NativeMcpSseTest extends BridgeTestBase {
    /**
     * A fresh server for each test, started in `startServer` and shut down in `stopServer`.
     */
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<JSObject> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSObject> errors = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        server.start();
        bridge.addListener("NativeMcpSse", "event", events::add);
        bridge.addListener("NativeMcpSse", "error", errors::add);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String open(String connectionId, int timeoutMs) {
        // The server's random port is built into the URL. `timeoutMs` limits how long `open` waits
        // for the endpoint.
        return "{connectionId: '" + connectionId + "', url: '" + server.url("/mcp/sse") + "', timeoutMs: " + timeoutMs + "}";
    }

    @Test
    public void openResolvesWithTheEndpointAndLaterEventsReachTheListeners() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            ": keep-alive\n\nevent: endpoint\ndata: messages?session=1\n\ndata: {\"id\":1}\n\n"));
        JSObject opened = ok("NativeMcpSse", "open", open("c1", 5000));
        // The endpoint "messages?session=1", resolved against "/mcp/sse", gives
        // "/mcp/messages?session=1".
        assertEquals(server.url("/mcp/messages?session=1").toString(), opened.getString("endpoint"));
        assertEquals("text/event-stream", server.takeRequest().getHeader("Accept"));

        JSObject event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("c1", event.getString("connectionId"));
        // The data-only event carries no event name and is reported as "message".
        assertEquals("message", event.getString("event"));
        assertEquals("{\"id\":1}", event.getString("data"));
        // The mock body ends after these events, so the closed stream is reported as an `error`
        // with a message.
        JSObject ended = errors.poll(5, TimeUnit.SECONDS);
        assertEquals("c1", ended.getString("connectionId"));
        assertTrue(ended.has("message"));
    }

    @Test
    public void openIsRejectedWhenNoEndpointArrivesInTime() throws Exception {
        // The server never answers, so the 300 ms endpoint wait must run out and reject.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        error("NativeMcpSse", "open", open("c2", 300));
        // An ftp URL is refused without any request reaching the server.
        error("NativeMcpSse", "open", "{connectionId: 'c3', url: 'ftp://example.invalid/sse'}");
    }

    @Test
    public void openIsRejectedWhenReplacedOrClosedBeforeTheEndpoint() throws Exception {
        // Two stalled responses, one for each of the two opens below.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        PluginCall first = call("NativeMcpSse", "open", open("c5", 10000));
        PluginCall second = call("NativeMcpSse", "open", open("c5", 10000));
        // A second open under the same `connectionId` rejects the open that was still waiting.
        rejected(first);
        ok("NativeMcpSse", "close", "{connectionId: 'c5'}");
        // Closing the id rejects the open that replaced the first one.
        rejected(second);
    }

    @Test
    public void closeEndsTheStreamWithoutAnError() throws Exception {
        // The body is 20,000 bytes of comment lines, sent 64 bytes every 100 ms. That takes about
        // 31 seconds, so the stream is still open when `close` runs.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody("event: endpoint\ndata: /post\n\n" + ": padding\n".repeat(2000))
            .throttleBody(64, 100, TimeUnit.MILLISECONDS));
        // "/post" is an absolute path, so it resolves to the server root rather than next to
        // "/mcp/sse".
        assertEquals(server.url("/post").toString(), ok("NativeMcpSse", "open", open("c4", 5000)).getString("endpoint"));
        ok("NativeMcpSse", "close", "{connectionId: 'c4'}");
        // Nothing may arrive on `error` within 500 ms: a close the caller asked for is not
        // reported as a failure.
        assertNull(errors.poll(500, TimeUnit.MILLISECONDS));
    }
}
