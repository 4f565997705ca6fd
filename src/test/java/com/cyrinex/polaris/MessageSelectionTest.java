/*
 * Drives the MessageSelection plugin against a real floating action mode on a `TextView`. Each
 * test starts a mode, then changes the quote availability through the bridge and reads the mode's
 * menu. It checks that the menu gains or loses a single quote item to match that state. Tapping
 * the item sends a `quote` event with the selection id and finishes the mode.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MessageSelectionTest extends BridgeTestBase {
    /**
     * Holds the names of the modes that were destroyed, in order, so a test can see which mode the
     * plugin ended.
     */
    private final List<String> finishedModes = new ArrayList<>();

    private ActionMode startSelectionMode(String name) {
        TextView view = new TextView(activity);
        activity.setContentView(view);
        // The callback adds nothing to the menu itself, so any item found later was put there by
        // the plugin.
        ActionMode mode = view.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Must return true, or the mode would not start and the `assertNotNull` below
                // would fail.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whether `finish()` comes from the plugin or from the test.
                finishedModes.add(name);
            }
        }, ActionMode.TYPE_FLOATING);
        assertNotNull(mode);
        return mode;
    }

    @Test
    public void quoteItemSendsSelectionIdAndFinishesTheMode() throws Exception {
        List<JSObject> quotes = new ArrayList<>();
        bridge.addListener("MessageSelection", "quote", quotes::add);
        ActionMode mode = startSelectionMode("first");

        // Availability is set after the mode starts, so the plugin must update a menu that is
        // already showing.
        ok("MessageSelection", "setQuoteAvailability", "{enabled: true, title: 'Quote', selectionId: 'm-7'}");
        assertEquals(1, mode.getMenu().size());
        MenuItem item = mode.getMenu().getItem(0);
        assertEquals("Quote", item.getTitle().toString());

        // `performIdentifierAction` stands for the user tapping the item. It returns true only if
        // the item's action was handled.
        assertTrue(mode.getMenu().performIdentifierAction(item.getItemId(), 0));
        assertEquals(1, quotes.size());
        assertEquals("m-7", quotes.get(0).getString("selectionId"));
        assertEquals(List.of("first"), finishedModes);
    }

    @Test
    public void itemFollowsAvailabilityAcrossModes() throws Exception {
        ActionMode mode = startSelectionMode("first");
        // Enabled but with an empty `selectionId`: no item appears, so a usable item needs both
        // the flag and an id.
        ok("MessageSelection", "setQuoteAvailability", "{enabled: true, title: 'Quote', selectionId: ''}");
        assertEquals(0, mode.getMenu().size());
        ok("MessageSelection", "setQuoteAvailability", "{enabled: true, title: 'Cite', selectionId: 'm-1'}");
        assertEquals(1, mode.getMenu().size());
        // Disabling removes the item from the mode that is still open.
        ok("MessageSelection", "setQuoteAvailability", "{enabled: false, selectionId: 'm-1'}");
        assertEquals(0, mode.getMenu().size());

        // Set while the old mode is open. The new mode started next must pick up this state on its
        // own.
        ok("MessageSelection", "setQuoteAvailability", "{enabled: true, title: 'Cite', selectionId: 'm-2'}");
        mode.finish();
        ActionMode later = startSelectionMode("second");
        assertEquals("Cite", later.getMenu().getItem(0).getTitle().toString());
    }
}
