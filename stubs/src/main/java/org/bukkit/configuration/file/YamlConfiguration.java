// Stand-in for the server API's YAML configuration, read and written with SnakeYAML; item stacks
// are kept as maps tagged "==: org.bukkit.inventory.ItemStack".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM = "org.bukkit.inventory.ItemStack";

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(plain(root));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        Object data = new Yaml().load(text);
        // Bukkit throws InvalidConfigurationException for this instead of
        // IllegalArgumentException.
        if (data != null && !(data instanceof Map)) throw new IllegalArgumentException("Top level is not a map");
        root = data == null ? new LinkedHashMap<>() : (Map<String, Object>) revive(data);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
            return config;
        } catch (IOException | RuntimeException e) {
            Bukkit.getServer().getLogger().severe("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        StringBuilder text = new StringBuilder();
        // A read error or bad YAML is thrown from here, whereas Bukkit logs it and returns the
        // configuration.
        try {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0;) text.append(buffer, 0, n);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return load(text.toString());
    }

    @Deprecated
    public static YamlConfiguration loadConfiguration(InputStream stream) {
        return loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    private static YamlConfiguration load(String text) {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);
        return config;
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (!(value instanceof ItemStack)) return value;
        ItemStack item = (ItemStack) value;
        // Amount and damage are always written and name, lore and enchantments sit in this same
        // map; Bukkit's ItemStack.serialize omits amount 1 and damage 0 and nests meta under
        // "meta".
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", ITEM);
        map.put("type", item.getType().name());
        map.put("amount", item.getAmount());
        map.put("damage", (int) item.getDurability());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) map.put("display-name", meta.getDisplayName());
            if (meta.hasLore()) map.put("lore", meta.getLore());
            Map<String, Object> enchants = new LinkedHashMap<>();
            meta.getEnchants().forEach((e, level) -> enchants.put(e.getName(), level));
            if (!enchants.isEmpty()) map.put("enchants", enchants);
        }
        return map;
    }

    private static Object revive(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(revive(v)));
            return list;
        }
        if (!(value instanceof Map)) return value;
        Map<?, ?> source = (Map<?, ?>) value;
        if (!ITEM.equals(source.get("=="))) {
            Map<String, Object> map = new LinkedHashMap<>();
            source.forEach((k, v) -> map.put(String.valueOf(k), revive(v)));
            return map;
        }
        // Only the layout written above is read: amount and damage must be present, and a nested
        // "meta" map as Bukkit writes it is not looked at.
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(source.get("type"))),
                ((Number) source.get("amount")).intValue(), ((Number) source.get("damage")).shortValue());
        ItemMeta meta = item.getItemMeta();
        if (source.get("display-name") != null) meta.setDisplayName(String.valueOf(source.get("display-name")));
        if (source.get("lore") instanceof List) {
            List<String> lore = new ArrayList<>();
            ((List<?>) source.get("lore")).forEach(l -> lore.add(String.valueOf(l)));
            meta.setLore(lore);
        }
        if (source.get("enchants") instanceof Map) {
            ((Map<?, ?>) source.get("enchants")).forEach((e, level) ->
                    meta.addEnchant(Enchantment.getByName(String.valueOf(e)), ((Number) level).intValue(), true));
        }
        item.setItemMeta(meta);
        return item;
    }
}
