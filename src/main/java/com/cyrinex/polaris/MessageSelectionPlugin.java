/*
 * Lets JavaScript turn the quote menu item on or off with a title and selection id, and sends a
 * "quote" event carrying that selection id when the item is tapped. Both paths touch the menu only
 * on the UI thread.
 */
package com.cyrinex.polaris;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MessageSelection")
public class MessageSelectionPlugin extends Plugin {
    @Override
    public void load() {
        // Assumes the hosting activity is MainActivity. The callback set here lives as long as the
        // menu does.
        var activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            activity.messageSelectionMenu.connect(selectionId -> {
                var object = new JSObject();
                object.put("selectionId", selectionId);
                notifyListeners("quote", object);
            });
        });
    }

    @PluginMethod
    public void setQuoteAvailability(PluginCall call) {
        // Boolean.TRUE.equals makes a null result count as false.
        var enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        var title = call.getString("title", "引用");
        var selectionId = call.getString("selectionId", "");
        var activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            activity.messageSelectionMenu.update(enabled, title, selectionId);
            // The call resolves only after the menu has been updated on the UI thread.
            call.resolve();
        });
    }
}
