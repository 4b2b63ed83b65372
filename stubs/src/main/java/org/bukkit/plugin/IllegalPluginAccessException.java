// Stand-in for the Paper API: thrown when a disabled plug-in registers a listener or schedules a task.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
