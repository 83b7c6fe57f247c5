// Stand-in for the server API's worlds: a name; sounds and dropped items are printed for the players at the spot.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        for (Player p : server.getOnlinePlayers()) {
            if (p.getLocation().distance(location) < 16) server.print("sound " + p.getName() + " " + sound);
        }
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        for (Player p : server.getOnlinePlayers()) {
            if (p.getLocation().distance(location) < 1) server.print("dropped " + p.getName() + " " + item.getAmount() + "x" + item.getType());
        }
    }
}
