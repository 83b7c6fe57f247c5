// Stand-in for the server API's item meta: display name, lore and enchantments.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // Ignores the restriction flag, so any level is stored, and gives false when an existing
        // enchantment's level changes; the API refuses a level over the maximum unless told to
        // ignore it and reports such a change as true.
        return enchants.put(ench, level) == null;
    }

    public boolean isEmpty() {
        return displayName == null && !hasLore() && enchants.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.enchants = new LinkedHashMap<>(enchants);
        return copy;
    }

    @Override
    public String toString() {
        List<String> ench = new ArrayList<>();
        enchants.forEach((e, level) -> ench.add(e + ":" + level));
        return "name=" + (displayName == null ? "" : displayName) + " lore=" + (lore == null ? "[]" : lore) + " ench=" + ench;
    }
}
