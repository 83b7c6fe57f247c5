// Stand-in for the server API's InventoryClickEvent: a click on a slot of the top or bottom inventory of a view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Inventory clicked;
    private final int slot;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot) {
        super(view.getPlayer());
        this.view = view;
        this.clicked = clicked;
        this.slot = slot;
    }

    public Player getWhoClicked() {
        return getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        // Reads the clicked inventory's slot directly, so a slot outside its range throws; the API
        // gives null for a click outside the window.
        return clicked.getItem(slot);
    }

    public void setCurrentItem(ItemStack item) {
        clicked.setItem(slot, item);
    }
}
