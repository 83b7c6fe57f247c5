// Stand-in for the server API's plug-in command: a name from plugin.yml, its aliases and executor.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private CommandExecutor executor;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public boolean matches(String label) {
        return name.equalsIgnoreCase(label) || aliases.stream().anyMatch(label::equalsIgnoreCase);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
