// Stand-in for the server API's InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    public InventoryCloseEvent(InventoryView view) {
        super(view.getPlayer());
    }
}
