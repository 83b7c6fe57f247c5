// Stand-in for the server API's file configuration: values under dotted paths, with defaults that
// getters fall back to; contains() sees only what is set here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract String saveToString();

    public abstract void loadFromString(String text);

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /** Unlike YamlConfiguration.loadConfiguration, a file that can't be read or parsed throws. */
    public void load(File file) throws IOException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> map, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof Map ? find((Map<String, Object>) child, path.substring(dot + 1)) : null;
    }

    public Object get(String path) {
        Object value = find(root, path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> map = root;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(map.get(parts[i]) instanceof Map)) map.put(parts[i], new LinkedHashMap<String, Object>());
            map = (Map<String, Object>) map.get(parts[i]);
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value);
    }

    public boolean contains(String path) {
        return find(root, path) != null;
    }

    /**
     * The deep flag is ignored and only top-level keys come back; Bukkit with deep true also lists
     * every nested path.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(root.keySet());
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefaults(Map<String, Object> values) {
        if (defaults == null) defaults = new YamlConfiguration();
        values.forEach(defaults::set);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean && (Boolean) value;
    }

    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(path);
        // Every element becomes a string here, a null as "null"; Bukkit keeps only strings and
        // primitive wrappers and skips the rest.
        if (list != null) list.forEach(o -> strings.add(String.valueOf(o)));
        return strings;
    }

    public ItemStack getItemStack(String path, ItemStack def) {
        Object value = get(path);
        return value instanceof ItemStack ? (ItemStack) value : def;
    }
}
