// Stand-in for the block game's server: players online and every player ever joined (kept in
// players.txt), worlds, plug-ins, services, the scheduler and the log, printed to one stream.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> grants = new HashMap<>();
    private final World world = new World(this, "world");
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final PluginManager pluginManager;

    /** Starts a server in the folder, with the named built-in plug-ins and every jar in plugins/. */
    public Server(File folder, PrintStream out, String... builtIns) throws IOException {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] " + r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        File players = new File(folder, "players.txt");
        if (players.exists()) {
            for (String line : Files.readAllLines(players.toPath(), StandardCharsets.UTF_8)) {
                known.put(UUID.fromString(line.substring(0, 36)), line.substring(37));
            }
        }
        pluginManager = new PluginManager(this);
        pluginManager.loadPlugins(new File(folder, "plugins"), builtIns);
    }

    public synchronized void print(String line) {
        out.println(ChatColor.stripColor(line));
        out.flush();
    }

    public File getFolder() {
        return folder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * A copy, so later joins and quits leave it unchanged, unlike the live view a Bukkit server
     * returns.
     */
    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        synchronized (known) {
            return p != null ? p : new OfflinePlayer(id, known.get(id));
        }
    }

    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> all = new ArrayList<>();
        synchronized (known) {
            for (UUID id : known.keySet()) all.add(getOfflinePlayer(id));
        }
        return all.toArray(new OfflinePlayer[0]);
    }

    /** UUIDs as an offline-mode server makes them. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * No PlayerJoinEvent is fired here, nor a PlayerQuitEvent in quit; the caller fires them,
     * while a Bukkit server fires both itself.
     */
    public Player join(String name) throws IOException {
        UUID id = offlineId(name);
        Player player;
        synchronized (online) {
            player = new Player(this, id, name, new Location(world, 100 * online.size(), 64, 0));
            online.put(id, player);
        }
        synchronized (known) {
            if (!name.equals(known.put(id, name))) {
                Files.write(new File(folder, "players.txt").toPath(), (id + " " + name + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
    }

    /** Permission grants of a player; "*" grants all. Vault's Permission and Player.hasPermission read them. */
    public Set<String> getGrants(UUID id) {
        synchronized (grants) {
            return grants.computeIfAbsent(id, k -> java.util.Collections.synchronizedSet(new HashSet<>()));
        }
    }

    /**
     * Only "*" or an explicit grant counts, so a node that plugin.yml gives to everyone by default
     * is still false here, unlike on a Bukkit server.
     */
    public boolean hasGrant(UUID id, String node) {
        Set<String> set = getGrants(id);
        return set.contains("*") || set.contains(node.toLowerCase());
    }

    /** Disables every plug-in, then stops the scheduler. */
    public void stop() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
    }
}
