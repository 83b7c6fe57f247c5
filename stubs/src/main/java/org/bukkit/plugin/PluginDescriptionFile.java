// Stand-in for the server API's plugin.yml reader: name, version, main class, dependencies, commands.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend = new ArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
        this.main = null;
    }

    /**
     * A missing name, version or main is left null here, where the API's reader throws
     * InvalidDescriptionException.
     */
    public PluginDescriptionFile(YamlConfiguration yml) {
        name = yml.getString("name");
        version = yml.getString("version");
        main = yml.getString("main");
        depend.addAll(yml.getStringList("depend"));
        depend.addAll(yml.getStringList("softdepend"));
        Object section = yml.get("commands");
        if (section instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) section).entrySet()) {
                List<String> aliases = new ArrayList<>();
                Object given = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("aliases") : null;
                if (given instanceof List) ((List<?>) given).forEach(a -> aliases.add(String.valueOf(a)));
                else if (given != null) aliases.add(String.valueOf(given));
                commands.put(String.valueOf(e.getKey()), new Command(String.valueOf(e.getKey()), aliases));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** depend and softdepend together: the plug-ins enabled before this one when present. */
    public List<String> getDepend() {
        return depend;
    }

    public Map<String, Command> getCommands() {
        return commands;
    }
}
