/*
 * Base class for the tests, run under Robolectric. Before each test it starts MainActivity through
 * its controller, so the plugins live on the app's own bridge. The helpers then send a plugin
 * name, a method and a JSON string, and wait for the call's outcome. `settle` is the one place
 * that drives the main looper. `resolved` and `rejected` turn that outcome into a value or a test
 * failure.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches MainActivity as the program does, and calls plugin methods through its bridge with the
 * JSON the web layer would send.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    /**
     * Set again before every test, so no state carries over from one test to the next.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;

    @Before
    public void launchMainActivity() {
        // `setup()` takes the activity through create, start and resume, so the bridge exists
        // before any call is made.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    /**
     * Returns at once with the pending call, so a test can act on it before it settles.
     */
    protected PluginCall call(String plugin, String method, String json) throws Exception {
        return bridge.call(plugin, method, json);
    }

    protected JSObject ok(String plugin, String method, String json) throws Exception {
        return resolved(call(plugin, method, json));
    }

    protected String error(String plugin, String method, String json) throws Exception {
        return rejected(call(plugin, method, json));
    }

    protected static JSObject resolved(PluginCall call) throws Exception {
        try {
            // `get()` cannot block here, because `settle` has already checked that the future is
            // done.
            return settle(call).get();
        } catch (ExecutionException rejection) {
            // Rethrown as an `AssertionError` with the rejection message, so the test report shows
            // why the plugin refused.
            throw new AssertionError("rejected: " + rejection.getCause().getMessage(), rejection.getCause());
        }
    }

    protected static String rejected(PluginCall call) throws Exception {
        try {
            // `fail` throws an `AssertionError`, not an `ExecutionException`. A resolved call
            // therefore escapes the catch below and fails the test, and the `return` after it is
            // never reached.
            fail("resolved: " + settle(call).get());
            return null;
        } catch (ExecutionException rejection) {
            // A call that ended with any exception other than a plugin rejection fails here.
            assertTrue(rejection.getCause() instanceof PluginCall.Rejection);
            return rejection.getCause().getMessage();
        }
    }

    /**
     * Runs the main looper until the call has an outcome, so work posted to the UI thread and
     * work on the plugins' own threads both finish.
     */
    private static CompletableFuture<JSObject> settle(PluginCall call) throws InterruptedException {
        // Waits at most 15 seconds. Each turn drains the main looper and then sleeps 5 ms so that
        // other threads can finish.
        long deadline = System.currentTimeMillis() + 15000;
        while (!call.getOutcome().isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no outcome", call.getOutcome().isDone());
        return call.getOutcome();
    }
}
