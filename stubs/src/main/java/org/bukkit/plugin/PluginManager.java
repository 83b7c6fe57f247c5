// Stand-in for the server API's plugin manager: loads each jar in plugins/ in its own class loader,
// enables plug-ins after those they depend on, and calls event handlers by priority.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import com.trc202.CombatTag.CombatTag;
import net.milkbowl.vault.Vault;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private static final class Handler {
        final JavaPlugin plugin;
        final Listener listener;
        final Method method;
        final int priority;

        Handler(JavaPlugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.priority = method.getAnnotation(EventHandler.class).priority().ordinal();
        }
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads the built-in plug-ins (Vault, CombatTag) named and every jar in the folder, then enables them. */
    public void loadPlugins(File folder, String... builtIns) {
        for (String name : builtIns) {
            JavaPlugin plugin = name.equals("Vault") ? new Vault() : new CombatTag();
            plugin.init(server, new PluginDescriptionFile(name, "1.0"), null);
            plugins.put(name, plugin);
        }
        File[] jars = folder.listFiles((dir, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile file = new JarFile(jar)) {
                    PluginDescriptionFile description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(
                            new InputStreamReader(file.getInputStream(file.getEntry("plugin.yml")), StandardCharsets.UTF_8)));
                    ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                    JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
                    plugin.init(server, description, jar);
                    plugins.put(description.getName(), plugin);
                } catch (Exception | LinkageError e) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getName() + "': " + e);
                }
            }
        }
        List<JavaPlugin> pending = new ArrayList<>(plugins.values());
        while (!pending.isEmpty()) {
            // A dependency that is not loaded is simply skipped here; the API refuses to load a
            // plug-in whose hard dependency is absent.
            JavaPlugin next = pending.stream().filter(p -> p.getDescription().getDepend().stream()
                    .noneMatch(d -> pending.stream().anyMatch(o -> o.getDescription().getName().equals(d))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            enablePlugin(next);
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        server.getLogger().info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getDescription().getName() + ": " + t);
            t.printStackTrace();
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getDescription().getName());
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getDescription().getName() + ": " + t);
            t.printStackTrace();
        }
        server.getScheduler().cancelTasks(plugin);
        // Tasks and handlers are dropped, but any services the plug-in registered stay, where the
        // API also unregisters them on disable.
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public void disablePlugins() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The command of an enabled plug-in with this name or alias. */
    public Command getCommand(String label) {
        for (JavaPlugin plugin : plugins.values()) {
            for (Command command : plugin.getDescription().getCommands().values()) {
                if (plugin.isEnabled() && command.matches(label)) return command;
            }
        }
        return null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found, so a non-public handler never runs; the API also collects
        // the listener class's own non-public methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
        handlers.sort(Comparator.comparingInt(h -> h.priority));
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin.getDescription().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }
}
