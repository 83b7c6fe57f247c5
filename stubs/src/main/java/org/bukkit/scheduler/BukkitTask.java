// Stand-in for the server API's scheduled task handle.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    private final int id;
    private final JavaPlugin owner;
    Future<?> future;
    boolean soon;

    BukkitTask(int id, JavaPlugin owner) {
        this.id = id;
        this.owner = owner;
    }

    public int getTaskId() {
        return id;
    }

    public JavaPlugin getOwner() {
        return owner;
    }

    public void cancel() {
        // Only cancels the future; the scheduler's task map keeps the entry.
        future.cancel(false);
    }
}
