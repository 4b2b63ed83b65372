// Stand-in for the Paper API: runs plug-in tasks, sync ones on the main thread by ticks, async ones on a worker pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final long NO_REPEATING = -1L;

    private final Server server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workers = new AtomicInteger();
    private final List<BukkitTask> pending = new ArrayList<>();
    private final Map<Integer, BukkitTask> live = new ConcurrentHashMap<>();
    private final ExecutorService pool;
    private long currentTick;

    public BukkitScheduler(Server server) {
        this.server = server;
        this.pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Scheduler Worker #" + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, NO_REPEATING);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, NO_REPEATING);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1 here, so a negative period repeats every tick, while Paper
        // runs a task with a negative period only once and turns only 0 into 1.
        return schedule(plugin, task, true, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, NO_REPEATING);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // The same clamp applies to async timers: a negative period repeats every tick instead of
        // running once as in Paper.
        return schedule(plugin, task, false, delay, Math.max(1L, period));
    }

    /**
     * Queues a task. A sync task first runs on the tick after the delay (at least the next tick);
     * an async task without delay goes to the pool at once, the others when their tick comes.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (runnable == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        BukkitTask task = new BukkitTask(this, ids.incrementAndGet(), plugin, runnable, sync, getCurrentTick() + Math.max(1L, delay), period);
        if (runnable instanceof BukkitRunnable bukkitRunnable) {
            bukkitRunnable.setTask(task);
        }
        live.put(task.getTaskId(), task);
        if (sync || delay > 0L || period != NO_REPEATING) {
            synchronized (pending) {
                pending.add(task);
            }
        } else {
            submit(task);
        }
        return task;
    }

    /** One tick on the main thread: runs the due sync tasks in order and hands the due async ones to the pool. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (pending) {
            currentTick++;
            for (BukkitTask task : pending) {
                if (task.nextRun() <= currentTick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((BukkitTask task) -> task.nextRun()).thenComparingInt(BukkitTask::getTaskId));
            for (BukkitTask task : due) {
                if (task.period() == NO_REPEATING) {
                    pending.remove(task);
                } else {
                    task.nextRun(currentTick + task.period());
                }
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            if (task.isSync()) {
                run(task);
            } else {
                submit(task);
            }
        }
    }

    private void submit(BukkitTask task) {
        try {
            pool.execute(() -> {
                if (!task.isCancelled()) {
                    run(task);
                }
            });
        } catch (RejectedExecutionException exception) {
            cancelTask(task.getTaskId());
        }
    }

    private void run(BukkitTask task) {
        try {
            task.runnable().run();
        } catch (Throwable exception) {
            task.getOwner().getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for "
                    + task.getOwner().getDescription().getFullName() + " generated an exception", exception);
        } finally {
            if (task.period() == NO_REPEATING) {
                live.remove(task.getTaskId());
            }
        }
    }

    public void cancelTask(int taskId) {
        BukkitTask task = live.remove(taskId);
        if (task != null) {
            task.markCancelled();
            synchronized (pending) {
                pending.remove(task);
            }
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : new ArrayList<>(live.values())) {
            if (task.getOwner() == plugin) {
                cancelTask(task.getTaskId());
            }
        }
    }

    public long getCurrentTick() {
        synchronized (pending) {
            return currentTick;
        }
    }

    /** Cancels every task and waits up to ten seconds for the running async ones. */
    public void shutdown() {
        for (BukkitTask task : new ArrayList<>(live.values())) {
            cancelTask(task.getTaskId());
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                server.getLogger().warning("Async tasks still running after shutdown.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
