// Stand-in for the server API's scheduler: one main thread for synchronous tasks and a pool for
// asynchronous ones, both counting in ticks of 50 ms (20 a second).
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs plugin tasks on one main thread or a four-thread async pool, counting each tick as a fixed
 * 50 ms of wall-clock time, unlike the real server, where a tick lasts as long as the server takes
 * to process it.
 */
public class BukkitScheduler {
    private static final long TICK_MS = 50;
    private final Server server;
    private final ScheduledThreadPoolExecutor main = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public BukkitScheduler(Server server) {
        this.server = server;
        main.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(main, plugin, task, delay, 0);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return schedule(async, plugin, task, 0, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(async, plugin, task, delay, period);
    }

    public void cancelTask(int id) {
        BukkitTask task = tasks.remove(id);
        if (task != null) task.cancel();
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask task : tasks.values()) {
            if (task.getOwner() == plugin) cancelTask(task.getTaskId());
        }
    }

    /** Runs a call on the main thread and waits for its result. */
    public <T> T callSync(Callable<T> call) throws Exception {
        return main.submit(call).get();
    }

    /** Waits, at most the given time, until no task due within a tick is pending or running. */
    public void awaitIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (tasks.values().stream().anyMatch(t -> t.soon) && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    public void shutdown() {
        main.shutdown();
        async.shutdown();
        try {
            main.awaitTermination(10, TimeUnit.SECONDS);
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private BukkitTask schedule(ScheduledExecutorService on, JavaPlugin plugin, Runnable task, long delay, long period) {
        // A disabled plugin gets an IllegalStateException here, whereas the real scheduler throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask handle = new BukkitTask(ids.incrementAndGet(), plugin);
        handle.soon = delay <= 1 && period <= 0;
        Runnable run = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + handle.getTaskId() + " for "
                        + plugin.getDescription().getName() + " generated an exception: " + t);
                t.printStackTrace();
            } finally {
                if (period <= 0) tasks.remove(handle.getTaskId());
            }
        };
        tasks.put(handle.getTaskId(), handle);
        handle.future = period > 0
                ? on.scheduleAtFixedRate(run, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS)
                : on.schedule(run, delay * TICK_MS, TimeUnit.MILLISECONDS);
        return handle;
    }
}
