// Stand-in for the Paper API: a Runnable that schedules itself and can cancel its own task.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    public synchronized boolean isCancelled() {
        checkScheduled();
        return task.isCancelled();
    }

    public synchronized void cancel() {
        checkScheduled();
        task.cancel();
    }

    public synchronized int getTaskId() {
        checkScheduled();
        return task.getTaskId();
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        checkNotYetScheduled();
        return Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    /** Called by the scheduler when this runnable is scheduled, before it can run. */
    synchronized void setTask(BukkitTask task) {
        checkNotYetScheduled();
        this.task = task;
    }

    private void checkScheduled() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
    }

    private void checkNotYetScheduled() {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
    }
}
