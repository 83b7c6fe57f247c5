// Stand-in for the server API's item stack: type, amount, durability and a copied item meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public short getDurability() {
        return durability;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy: changes show on the stack only once set back. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true, whatever the type; the API returns false when the meta cannot be applied to
        // this item.
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount, durability);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() {
        return amount + "x" + type + (durability != 0 ? ":" + durability : "") + " " + (meta == null ? new ItemMeta() : meta);
    }
}
