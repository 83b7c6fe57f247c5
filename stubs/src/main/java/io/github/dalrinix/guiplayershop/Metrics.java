// Stand-in for the stats client: no stats server exists, so it sends nothing.
package io.github.dalrinix.guiplayershop;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    public Metrics(JavaPlugin plugin) throws IOException {
    }

    public boolean start() {
        return false;
    }
}
