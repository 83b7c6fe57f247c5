// Stand-in for Vault's item info: a readable name for a material.
package net.milkbowl.vault.item;

import org.bukkit.Material;

public class ItemInfo {
    private final Material type;
    private final String name;

    public ItemInfo(Material type, String name) {
        this.type = type;
        this.name = name;
    }

    public Material getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
