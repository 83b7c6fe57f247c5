// Stand-in for the server API's InventoryOpenEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends Event {
    public InventoryOpenEvent(InventoryView view) {
        super(view.getPlayer());
    }
}
