// Stand-in for Vault's item names: every Material named readably ("DIAMOND_SWORD" is "Diamond Sword"),
// and found by name ignoring case, spaces and underscores.
package net.milkbowl.vault.item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Items {
    public static ItemInfo itemByType(Material type) {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().split("_")) {
            name.append(name.length() > 0 ? " " : "").append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return new ItemInfo(type, name.toString());
    }

    public static ItemInfo itemByType(Material type, short durability) {
        return itemByType(type);
    }

    public static ItemInfo itemByStack(ItemStack stack) {
        return itemByType(stack.getType(), stack.getDurability());
    }

    public static ItemInfo itemByName(String name) {
        String wanted = name.replaceAll("[ _]", "").toLowerCase();
        for (Material type : Material.values()) {
            if (type.name().replace("_", "").toLowerCase().equals(wanted)) return itemByType(type);
        }
        return null;
    }
}
