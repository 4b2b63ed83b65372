// Stand-in for the Paper API: a task handed to the scheduler, with its id, owner and cancelled state.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

    private final BukkitScheduler scheduler;
    private final int taskId;
    private final Plugin owner;
    private final Runnable runnable;
    private final boolean sync;
    private final long period;
    private long nextRun;
    private volatile boolean cancelled;

    BukkitTask(BukkitScheduler scheduler, int taskId, Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
        this.scheduler = scheduler;
        this.taskId = taskId;
        this.owner = owner;
        this.runnable = runnable;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isSync() {
        return sync;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        scheduler.cancelTask(taskId);
    }

    Runnable runnable() {
        return runnable;
    }

    /** Ticks between runs, or -1 for a task that runs once. */
    long period() {
        return period;
    }

    long nextRun() {
        return nextRun;
    }

    void nextRun(long tick) {
        this.nextRun = tick;
    }

    void markCancelled() {
        this.cancelled = true;
    }
}
