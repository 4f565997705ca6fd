/*
 * Hosts the Capacitor bridge, registers the app's plugins, and passes every text selection action
 * mode to one shared MessageSelectionMenu, which the MessageSelection plugin configures from
 * JavaScript.
 */
package com.cyrinex.polaris;

import android.os.Bundle;
import android.view.ActionMode;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Package-private so MessageSelectionPlugin can reach it by casting its activity.
     */
    final MessageSelectionMenu messageSelectionMenu = new MessageSelectionMenu();

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Attach after super so the menu adds its item to a mode that is already set up.
        messageSelectionMenu.attach(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Detached before super finishes the mode, so the menu stops holding a mode that is going
        // away.
        messageSelectionMenu.detach(mode);
        super.onActionModeFinished(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor requires plugins to be registered before super.onCreate initialises the
        // bridge.
        registerPlugin(MessageSelectionPlugin.class);
        registerPlugin(NativePersistencePlugin.class);
        registerPlugin(NativeMcpSsePlugin.class);
        registerPlugin(NativeProviderHttpPlugin.class);
        registerPlugin(NativeSecretStorePlugin.class);
        registerPlugin(SubscriptionAuthPlugin.class);
        registerPlugin(SystemFilePlugin.class);
        registerPlugin(WebDavPlugin.class);
        registerPlugin(PolarisTriggerAlarmPlugin.class);
        registerPlugin(PersonalDataPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
