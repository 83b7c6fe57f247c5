// Stand-in for the server API's inventory view: what a player sees, the top inventory above their own.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Player player, Inventory top, Inventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }
}
