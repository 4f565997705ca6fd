/*
 * Reads a long from a JSON object, giving the fallback (-1 by default) when the object is null or
 * the key is missing or not numeric.
 */
package com.cyrinex.polaris;

import org.json.JSONObject;

final class PluginCallNumbers {
    private PluginCallNumbers() {
    }

    static long readLong(JSONObject source, String key, long fallback) {
        return source == null ? fallback : source.optLong(key, fallback);
    }

    static long readLong(JSONObject source, String key) {
        return readLong(source, key, -1);
    }
}
