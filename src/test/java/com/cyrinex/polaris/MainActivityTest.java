/*
 * Checks that launching MainActivity registers ten plugins under their bridge names. Each must be
 * loaded as its own class and bound to the launched activity.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.getcapacitor.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {
    @Test
    public void startRegistersAndLoadsAllTenPlugins() {
        // `LinkedHashMap` keeps insertion order, so the checks and the printed lines run in the
        // order written.
        Map<String, Class<?>> expected = new LinkedHashMap<>();
        expected.put("MessageSelection", MessageSelectionPlugin.class);
        expected.put("NativePersistence", NativePersistencePlugin.class);
        expected.put("NativeMcpSse", NativeMcpSsePlugin.class);
        expected.put("NativeProviderHttp", NativeProviderHttpPlugin.class);
        expected.put("NativeSecretStore", NativeSecretStorePlugin.class);
        expected.put("SubscriptionAuth", SubscriptionAuthPlugin.class);
        expected.put("SystemFile", SystemFilePlugin.class);
        expected.put("WebDav", WebDavPlugin.class);
        expected.put("PolarisTriggerAlarm", PolarisTriggerAlarmPlugin.class);
        expected.put("PersonalData", PersonalDataPlugin.class);
        for (Map.Entry<String, Class<?>> entry : expected.entrySet()) {
            Plugin plugin = bridge.getPlugin(entry.getKey());
            // `getClass()` would throw if `getPlugin` returned null, so an unregistered name also
            // fails the test.
            assertEquals(entry.getValue(), plugin.getClass());
            // Same instance: every plugin must refer to the activity the test started, not to some
            // other one.
            assertSame(activity, plugin.getActivity());
            System.out.println("Loaded plugin " + entry.getKey());
        }
    }
}
