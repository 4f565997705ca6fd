/*
 * Keeps one custom quote item in the current text selection action mode in line with state set
 * from JavaScript. The activity supplies the mode through attach and detach, and the plugin
 * supplies state through update and the click callback through connect. render reapplies the state
 * after each change. A click passes the stored selection id to the callback and finishes the mode.
 */
package com.cyrinex.polaris;

import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;

import java.util.function.Consumer;

final class MessageSelectionMenu {
    /**
     * A generated id lets render find its own item in the mode's menu again without clashing with
     * other menu ids.
     */
    private final int itemId = View.generateViewId();
    private Consumer<String> quote;
    private ActionMode mode;
    private boolean enabled;
    private String title = "引用";
    private String selectionId = "";

    void connect(Consumer<String> quote) {
        this.quote = quote;
    }

    void attach(ActionMode activeMode) {
        mode = activeMode;
        render();
    }

    void detach(ActionMode activeMode) {
        // Clears only when the finishing mode is the one held, so a late finish of an older mode
        // does not drop a newer one.
        if (mode == activeMode) mode = null;
    }

    void update(boolean enabled, String title, String selectionId) {
        // An empty selection id always disables the item, whatever the caller asked for.
        this.enabled = enabled && !selectionId.isEmpty();
        this.title = title;
        this.selectionId = selectionId;
        render();
    }

    private void render() {
        if (mode == null) return;
        var item = mode.getMenu().findItem(itemId);
        if (enabled) {
            if (item == null) item = mode.getMenu().add(0, itemId, 0, title);
            item.setTitle(title);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Fields are read at click time, so an update after rendering changes what is sent.
            // The callback fires only while still enabled.
            item.setOnMenuItemClickListener(clicked -> {
                var selected = selectionId;
                var activeMode = mode;
                var callback = quote;
                if (callback != null && enabled) callback.accept(selected);
                if (activeMode != null) activeMode.finish();
                return true;
            });
            // Asks the mode to lay itself out again after its menu changed.
            mode.invalidateContentRect();
            return;
        }
        // Disabling removes the item rather than hiding it. render adds it back on the next
        // enabled render.
        if (item != null) mode.getMenu().removeItem(itemId);
    }
}
