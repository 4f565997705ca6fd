/*
 * Tests the SubscriptionAuth sign-in flow. `start` opens a loopback callback at a fixed address
 * for each kind and returns its redirect URI. `wait` stays pending until a request arrives at that
 * URI with the matching state. The tests cover a state mismatch, `stop`, bad starts and destroying
 * the activity, which must all reject or refuse as expected.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.PluginCall;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class SubscriptionAuthTest extends BridgeTestBase {
    /**
     * 40 characters; the "short" state below is refused, so a state this short would fail.
     */
    private static final String STATE = "s".repeat(40);

    /** Plays the browser that the sign-in page redirects to the loopback callback. */
    private static int get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Returns only the HTTP status, and the connection is closed in every case.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void callbackWithTheFlowStateResolvesTheWait() throws Exception {
        String redirectUri = ok("SubscriptionAuth", "start", "{kind: 'chatgpt', state: '" + STATE + "'}").getString("redirectUri");
        assertEquals("http://localhost:1455/auth/callback", redirectUri);
        PluginCall wait = call("SubscriptionAuth", "wait", "{state: '" + STATE + "'}");
        try {
            // A request with the wrong state gets 400 and leaves the wait pending.
            assertEquals(400, get(redirectUri + "?state=other&code=abc"));
            assertFalse(wait.getOutcome().isDone());
            assertEquals(200, get(redirectUri + "?state=" + STATE + "&code=abc"));
            // The wait resolves with the full callback URL, including its query string.
            assertEquals(redirectUri + "?state=" + STATE + "&code=abc", resolved(wait).getString("url"));
        } finally {
            // Stopped in `finally` so the listener on fixed port 1455 is released even if an
            // assertion fails.
            ok("SubscriptionAuth", "stop", "{state: '" + STATE + "'}");
        }
    }

    @Test
    public void stopCancelsAPendingWaitAndBadStartsAreRefused() throws Exception {
        assertEquals("http://localhost:54545/callback",
            ok("SubscriptionAuth", "start", "{kind: 'claude', state: '" + STATE + "'}").getString("redirectUri"));
        PluginCall wait = call("SubscriptionAuth", "wait", "{state: '" + STATE + "'}");
        ok("SubscriptionAuth", "stop", "{state: '" + STATE + "'}");
        rejected(wait);

        error("SubscriptionAuth", "start", "{kind: 'claude', state: 'short'}");
        // An unknown kind is refused, as is a state that is too short.
        error("SubscriptionAuth", "start", "{kind: 'gemini', state: '" + STATE + "'}");
    }

    @Test
    public void destroyingTheActivityCancelsThePendingWait() throws Exception {
        ok("SubscriptionAuth", "start", "{kind: 'claude', state: '" + STATE + "'}");
        PluginCall wait = call("SubscriptionAuth", "wait", "{state: '" + STATE + "'}");
        // Destroying the activity rejects the pending wait without any `stop` call.
        controller.destroy();
        rejected(wait);
    }
}
