// Stand-in for the server API's fixed metadata value: a value kept for the plug-in that set it.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue {
    private final JavaPlugin plugin;
    private final Object value;

    public FixedMetadataValue(JavaPlugin plugin, Object value) {
        this.plugin = plugin;
        this.value = value;
    }

    public JavaPlugin getOwningPlugin() {
        return plugin;
    }

    public String asString() {
        return String.valueOf(value);
    }
}
