// Stand-in for the server API's inventory: a titled row of slots.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(Player holder, int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /** Puts each stack in the first empty slot; what finds no room is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = 0;
            while (free < slots.length && slots[free] != null) free++;
            if (free < slots.length) slots[free] = items[i];
            else left.put(i, items[i]);
        }
        return left;
    }
}
