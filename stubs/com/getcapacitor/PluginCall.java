// Stand-in for the Capacitor runtime (a host program that cannot run here), written from this project's callers.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call from the web layer: its data, and the outcome the plugin gives it. The host side reads
 * the outcome from getOutcome(): the resolved data, or a Rejection with the plugin's message.
 */
public class PluginCall {
    private final JSObject data;
    private final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public CompletableFuture<JSObject> getOutcome() {
        return outcome;
    }

    public boolean hasOption(String name) {
        return data.has(name);
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        return value == null ? null : JSObject.fromJSONObject(value);
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray value = data.optJSONArray(name);
        if (value == null) return defaultValue;
        JSArray array = new JSArray();
        for (int index = 0; index < value.length(); index += 1) array.put(value.opt(index));
        return array;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        // This stub only completes the future, whereas Capacitor's PluginCall sends the result
        // back to the web layer through the bridge.
        outcome.complete(result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception error) {
        // Capacitor's PluginCall sends a rejection to the web layer as an error result instead of
        // completing a future exceptionally.
        outcome.completeExceptionally(new Rejection(message, error));
    }

    /**
     * The outcome of a rejected call; its message is the one the plugin gave.
     */
    public static final class Rejection extends RuntimeException {
        Rejection(String message, Exception cause) {
            super(message, cause);
        }
    }
}
