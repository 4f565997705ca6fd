/*
 * Bridges server-sent event streams into the app: open starts a background GET for a connection
 * id, parses the stream line by line, and settles the open call once the first endpoint event
 * arrives. Connections live in a shared map keyed by id, so opening the same id again closes the
 * earlier connection, and close or plugin destruction tears connections down. A single scheduler
 * thread enforces the deadline for the endpoint, while each stream runs on its own pooled thread.
 * Every state change on a connection goes through code synchronized on that connection, so the
 * deadline task, the reader thread and close calls settle the open call at most once.
 */
package com.cyrinex.polaris;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each open call stays pending until the server sends its first non-empty "endpoint" event, or
 * until the connection fails or is closed. Later events go to the "event" listener. Failures after
 * the endpoint arrives go to the "error" listener instead of rejecting the call.
 */
@CapacitorPlugin(name = "NativeMcpSse")
public class NativeMcpSsePlugin extends Plugin {
    /**
     * Keyed by the caller's connection id; run's cleanup removes an entry only if it still maps to
     * the same connection, so a replacement opened under that id survives the old one's exit.
     */
    private final Map<String, SseConnection> connections = new ConcurrentHashMap<>();
    /**
     * Cached pool: each open stream holds one thread for its whole life, because reads block with
     * no timeout.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * One shared thread fires every endpoint deadline; each task only takes its connection's lock,
     * fails it and disconnects.
     */
    private final ScheduledExecutorService timeouts = Executors.newSingleThreadScheduledExecutor();

    @PluginMethod
    public void open(PluginCall call) {
        String connectionId = call.getString("connectionId");
        String urlValue = call.getString("url");
        Integer timeoutMs = call.getInt("timeoutMs");
        if (connectionId == null || connectionId.isEmpty() || urlValue == null || urlValue.isEmpty()) {
            call.reject("MCP SSE 连接参数不完整。");
            return;
        }

        URL url;
        try {
            url = new URL(urlValue);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                call.reject("MCP SSE 地址不正确。");
                return;
            }
        } catch (IOException exception) {
            call.reject("MCP SSE 地址不正确。", exception);
            return;
        }

        // A missing timeout defaults to 30000 ms, and zero or negative values are raised to 1 ms,
        // so -5 becomes 1. The same value serves as the connect timeout and the endpoint deadline.
        int timeout = Math.max(1, timeoutMs == null ? 30000 : timeoutMs);
        SseConnection connection = new SseConnection(connectionId, url, call.getObject("headers"), timeout, call);
        // A second open with the same id replaces this entry and closes the earlier connection,
        // which rejects that connection's open call if it is still pending.
        SseConnection previous = connections.put(connectionId, connection);
        if (previous != null) previous.close();
        executor.execute(connection);
    }

    @PluginMethod
    public void close(PluginCall call) {
        String connectionId = call.getString("connectionId");
        if (connectionId == null || connectionId.isEmpty()) {
            call.reject("缺少 MCP SSE 连接标识。");
            return;
        }
        // Unknown or already finished ids still resolve, since run's own cleanup may have removed
        // the entry already.
        SseConnection connection = connections.remove(connectionId);
        if (connection != null) connection.close();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Closing each connection rejects any open call still waiting for its endpoint;
        // shutdownNow then interrupts the pooled reader threads and pending deadline tasks.
        for (SseConnection connection : connections.values()) connection.close();
        connections.clear();
        executor.shutdownNow();
        timeouts.shutdownNow();
    }

    /**
     * closed flips to true once, through close or fail. After that, dispatch and fail do nothing.
     * Closing before the endpoint arrives rejects the pending open.
     */
    private final class SseConnection implements Runnable {
        private final String connectionId;
        private final URL url;
        private final JSObject headers;
        private final int timeoutMs;
        private final PluginCall openCall;
        /**
         * Both flags are read by the reader loop without the lock, so they are volatile; they are
         * only written inside synchronized code.
         */
        private volatile boolean closed = false;
        private volatile boolean endpointResolved = false;
        /**
         * Published by run so that close on another thread can disconnect it and break a blocked
         * read.
         */
        private volatile HttpURLConnection connection;
        private volatile ScheduledFuture<?> endpointTimeout;

        SseConnection(String connectionId, URL url, JSObject headers, int timeoutMs, PluginCall openCall) {
            this.connectionId = connectionId;
            this.url = url;
            // A missing headers object becomes empty, so the header loop in run needs no null
            // check.
            this.headers = headers == null ? new JSObject() : headers;
            this.timeoutMs = timeoutMs;
            this.openCall = openCall;
        }

        @Override
        public void run() {
            try {
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                connection = httpConnection;
                httpConnection.setRequestMethod("GET");
                httpConnection.setConnectTimeout(timeoutMs);
                // Zero means reads never time out, which a long-lived stream needs; the wait for
                // the endpoint is bounded by the scheduled task instead.
                httpConnection.setReadTimeout(0);
                // Scheduled before connecting, so the deadline also covers a slow response. Inside
                // the lambda, this is the SseConnection, so the check shares the lock with
                // dispatch, fail and close. A timeoutMs of 1500 reports ceil(1.5) = 2 seconds.
                endpointTimeout = timeouts.schedule(() -> {
                    synchronized (this) {
                        if (!closed && !endpointResolved) {
                            fail("等待 MCP SSE 服务下发 endpoint 超时（" + (int) Math.ceil(timeoutMs / 1000.0) + " 秒）。");
                            httpConnection.disconnect();
                        }
                    }
                }, timeoutMs, TimeUnit.MILLISECONDS);
                // Set before the caller's headers, so a caller-supplied Accept header overwrites
                // it.
                httpConnection.setRequestProperty("Accept", "text/event-stream");
                Iterator<String> names = headers.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    String value = headers.getString(name);
                    if (value != null) httpConnection.setRequestProperty(name, value);
                }

                // getResponseCode sends the request; any status outside 200 to 299 becomes an
                // IOException for the catch below.
                int statusCode = httpConnection.getResponseCode();
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException("连接 MCP SSE 服务失败：HTTP " + statusCode);
                }
                try (InputStream responseBody = httpConnection.getInputStream();
                     BufferedReader reader = new BufferedReader(
                             new InputStreamReader(responseBody, StandardCharsets.UTF_8)
                     )) {
                    // Parser state for one event: a blank line dispatches it, then resets the name
                    // to message and empties the data.
                    String eventName = "message";
                    StringBuilder data = new StringBuilder();
                    String line;
                    // closed is checked before each read, so close or fail ends the loop after the
                    // current line; a disconnect from another thread can also make the blocked
                    // read throw, which the catch ignores once closed is set.
                    while (!closed && (line = reader.readLine()) != null) {
                        if (line.isEmpty()) {
                            dispatch(eventName, data.toString());
                            eventName = "message";
                            data.setLength(0);
                        } else if (line.startsWith(":")) {
                            // 保活注释行不进入协议层。
                        } else if (line.startsWith("event:")) {
                            // An event: line with nothing after it falls back to message.
                            eventName = line.substring(6).trim();
                            if (eventName.isEmpty()) eventName = "message";
                        } else if (line.startsWith("data:")) {
                            // Several data lines are joined with newlines, so data: a followed by
                            // data: b gives a, a newline, then b. Each value is trimmed on both
                            // sides, and other fields such as id: are ignored.
                            if (data.length() > 0) data.append('\n');
                            data.append(line.substring(5).trim());
                        }
                    }
                }
                // A stream that ends without close counts as a failure: before the endpoint it
                // rejects open, and afterwards it raises an error event.
                if (!closed) fail("MCP SSE 连接已结束。");
            } catch (Exception exception) {
                // Exceptions after closing come from the disconnect and are not reported.
                if (!closed) {
                    fail(exception.getMessage() == null ? "MCP SSE 连接中断。" : exception.getMessage());
                }
            } finally {
                // Runs on every exit path, so the deadline task, the map entry and the socket do
                // not outlive the reader thread.
                cancelEndpointTimeout();
                connections.remove(connectionId, this);
                HttpURLConnection active = connection;
                if (active != null) active.disconnect();
            }
        }

        synchronized void close() {
            // Rejects only while open is still pending and not already failed; after the endpoint,
            // close itself sends no notice.
            if (!closed && !endpointResolved) openCall.reject("MCP SSE 连接已关闭。");
            closed = true;
            cancelEndpointTimeout();
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
        }

        private synchronized void dispatch(String eventName, String data) throws IOException {
            if (closed || data.isEmpty()) return;
            // Only the first non-empty endpoint event settles open; later endpoint events fall
            // through and go out as ordinary events.
            if ("endpoint".equals(eventName) && !endpointResolved) {
                endpointResolved = true;
                cancelEndpointTimeout();
                JSObject result = new JSObject();
                // The endpoint may be relative and is resolved against the stream URL, so a
                // path-only value keeps the stream's scheme and host.
                result.put("endpoint", new URL(url, data).toString());
                openCall.resolve(result);
                return;
            }
            JSObject event = new JSObject();
            event.put("connectionId", connectionId);
            event.put("event", eventName);
            event.put("data", data);
            notifyListeners("event", event);
        }

        /**
         * Marks the connection closed so the read loop stops. The message then goes to the open
         * call if it is still pending, or to the error listener otherwise.
         */
        private synchronized void fail(String message) {
            if (closed) return;
            closed = true;
            cancelEndpointTimeout();
            if (!endpointResolved) {
                openCall.reject(message);
                return;
            }
            JSObject error = new JSObject();
            error.put("connectionId", connectionId);
            error.put("message", message);
            notifyListeners("error", error);
        }

        /**
         * cancel(false) does not interrupt a deadline task that is already running; that task
         * rechecks closed and endpointResolved under the lock.
         */
        private void cancelEndpointTimeout() {
            ScheduledFuture<?> timeout = endpointTimeout;
            if (timeout != null) timeout.cancel(false);
        }
    }
}
