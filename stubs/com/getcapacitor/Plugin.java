// Stand-in for the Capacitor runtime (a host program that cannot run here), written from this project's callers.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Base class of every plugin. The bridge creates the plugin, hands itself in and calls load().
 */
public class Plugin {
    /**
     * Package-private in this stub, whereas Capacitor's Plugin declares this field protected so
     * subclasses can use it.
     */
    Bridge bridge;

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    /**
     * The result comes back to the @ActivityCallback method named callbackName.
     */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    /**
     * The answer comes back to the @PermissionCallback method named callbackName.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, alias, call, callbackName);
    }

    public PermissionState getPermissionState(String alias) {
        return bridge.getPermissionState(this, alias);
    }
}
