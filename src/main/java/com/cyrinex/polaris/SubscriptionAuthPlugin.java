/*
 * Runs a one-shot loopback HTTP listener that receives the authorization redirect for a
 * subscription sign-in. start binds a fixed port chosen by kind, returns the redirect URI at once,
 * and hands accepting to a background thread. wait then parks the caller until that thread accepts
 * a callback whose state matches. Shared fields are guarded by the plugin's own lock, which the
 * thread also takes; clear resets them, rejects any parked call and closes the socket, and both
 * stop and destroy go through it.
 */
package com.cyrinex.polaris;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "SubscriptionAuth")
public class SubscriptionAuthPlugin extends Plugin {
    /**
     * These four fields describe the single active attempt; start clears any previous attempt
     * before binding.
     */
    private ServerSocket server;
    private PluginCall waiting;
    private String state;
    private String result;

    private synchronized void clear() {
        if (waiting != null) waiting.reject("授权已取消，请重新连接。");
        waiting = null;
        state = null;
        result = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {}
        }
        server = null;
    }

    @PluginMethod
    public synchronized void start(PluginCall call) {
        String expected = call.getString("state");
        // The state must be at least 32 characters long, and it is later compared exactly with the
        // callback's state query parameter.
        if (expected == null || expected.length() < 32) {
            call.reject("缺少本次授权标识。");
            return;
        }
        String kind = call.getString("kind");
        if (!"chatgpt".equals(kind) && !"claude".equals(kind)) {
            call.reject("不支持的订阅授权。");
            return;
        }

        // chatgpt listens on port 1455 with path /auth/callback, and claude on port 54545 with
        // path /callback; the redirect URI names localhost while the socket binds 127.0.0.1.
        int port = "chatgpt".equals(kind) ? 1455 : 54545;
        String path = "chatgpt".equals(kind) ? "/auth/callback" : "/callback";
        String base = "http://localhost:" + port;
        clear();

        try {
            ServerSocket current = new ServerSocket();
            server = current;
            // Reuse-address lets a quick rebind of the same port succeed after an earlier attempt
            // closed its socket; a port held by another process still fails and lands in the
            // catch.
            current.setReuseAddress(true);
            current.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            state = expected;
            // The thread receives its own socket and expected values, so it can later tell by
            // identity whether its attempt is still current.
            new Thread(() -> receive(current, expected, base, path), "polaris-subscription-auth").start();
            call.resolve(new JSObject().put("redirectUri", base + path));
        } catch (IOException error) {
            clear();
            call.reject("本机授权回调无法启动，请关闭其他正在登录的订阅客户端后重试。");
        }
    }

    private void receive(ServerSocket current, String expected, String base, String path) {
        while (!current.isClosed()) {
            try (Socket socket = current.accept()) {
                // Fifteen seconds bounds a client that connects but never sends a request line.
                socket.setSoTimeout(15000);
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = reader.readLine();
                if (line == null) continue;
                // Only the request line is read: a request such as GET /callback?code=x&state=s
                // HTTP/1.1 splits into three parts, and its target is prefixed with base so Uri
                // can parse the path and query.
                String[] parts = line.split(" ");
                Uri uri = parts.length == 3 ? Uri.parse(base + parts[1]) : Uri.EMPTY;
                // A valid callback needs the exact path, the matching state, and either a code or
                // an error parameter.
                boolean valid = parts.length == 3
                    && "GET".equals(parts[0])
                    && path.equals(uri.getPath())
                    && expected.equals(uri.getQueryParameter("state"))
                    && (uri.getQueryParameter("code") != null || uri.getQueryParameter("error") != null);
                boolean accepted;
                String bodyText;
                synchronized (SubscriptionAuthPlugin.this) {
                    // Acceptance also requires that this socket is still the active one and that
                    // no result is stored yet, so only the first valid callback counts.
                    accepted = valid && current == server && result == null;
                    bodyText = accepted
                        ? "<meta charset=\"utf-8\"><title>北极星</title>授权结果已接收，正在返回北极星。你可以关闭此页面。"
                        : "Invalid authorization callback";
                }
                byte[] body = bodyText.getBytes(StandardCharsets.UTF_8);
                socket.getOutputStream().write((
                    (accepted ? "HTTP/1.1 200 OK" : "HTTP/1.1 400 Bad Request") + "\r\n" +
                    "Content-Type: text/html; charset=utf-8\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Referrer-Policy: no-referrer\r\n" +
                    "Content-Security-Policy: default-src 'none'\r\n" +
                    "Connection: close\r\n" +
                    "Content-Length: " + body.length + "\r\n\r\n"
                ).getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().write(body);
                socket.getOutputStream().flush();
                // Rejected requests get the 400 reply, and the loop keeps accepting.
                if (!accepted) continue;
                synchronized (SubscriptionAuthPlugin.this) {
                    // A clear between the two locked sections replaced or closed this attempt, so
                    // its result is dropped.
                    if (current != server) return;
                    result = uri.toString();
                    // With no parked wait call, the URL stays in result for a later wait to
                    // collect.
                    if (waiting != null) {
                        waiting.resolve(new JSObject().put("url", result));
                        waiting = null;
                    }
                }
                // Brings the main activity back to the front on the UI thread; the thread then
                // ends, leaving the socket bound until clear closes it.
                getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(intent);
                });
                return;
            } catch (IOException | RuntimeException ignored) {
                // When clear closes the socket, accept throws and the thread exits; any other
                // error skips only this client.
                if (current.isClosed()) return;
            }
        }
    }

    @PluginMethod
    public synchronized void wait(PluginCall call) {
        // Calls for a different or already cleared attempt are rejected, and a second concurrent
        // wait is rejected rather than replacing the first.
        if (state == null || !state.equals(call.getString("state"))) {
            call.reject("授权已取消，请重新连接。");
            return;
        }
        if (result != null) {
            call.resolve(new JSObject().put("url", result));
        } else if (waiting != null) {
            call.reject("本次授权正在处理中。");
        } else {
            waiting = call;
        }
    }

    @PluginMethod
    public synchronized void stop(PluginCall call) {
        // A stale state leaves the current attempt running, but the call still resolves.
        if (state != null && state.equals(call.getString("state"))) clear();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        clear();
    }
}
