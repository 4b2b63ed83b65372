package br.com.bravotia.p_ilhas.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class TaskUtil {

    private TaskUtil() {}

    /**
     * Runs the task on the main thread on the next tick, from any thread (e.g. async chat).
     */
    public static void sync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }
}
