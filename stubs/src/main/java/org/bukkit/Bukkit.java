// Stand-in for the server API's static entry point: it hands on to the running stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    /**
     * Replaces any earlier server, whereas Bukkit's setServer throws once a server is set.
     */
    static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Inventory createInventory(Player holder, int size, String title) {
        return new Inventory(holder, size, title);
    }
}
