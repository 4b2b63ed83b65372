// Stand-in for the Paper API: a command declared in a plug-in's plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** A command built from its plugin.yml properties: usage, aliases, permission, permission-message. */
    public PluginCommand(String name, Plugin owner, Map<String, Object> properties) {
        super(name, text(properties.get("usage")), aliases(properties.get("aliases")));
        this.owningPlugin = owner;
        if (properties.get("permission") != null) {
            setPermission(String.valueOf(properties.get("permission")));
        }
        if (properties.get("permission-message") != null) {
            setPermissionMessage(String.valueOf(properties.get("permission-message")));
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> aliases(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(alias -> result.add(String.valueOf(alias)));
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /**
     * Runs the executor after the permission check; when it returns false the usage is sent, with
     * "<command>" replaced by the label.
     */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success;
        try {
            // With no executor set, the command fails here and its usage is sent; in Bukkit the
            // executor defaults to the owning plugin, whose onCommand then runs.
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable exception) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName(), exception);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** The completer's suggestions (or the executor's, when it completes too); player names when neither gives any. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        try {
            if (completer != null) {
                completions = completer.onTabComplete(sender, this, alias, args);
            } else if (executor instanceof TabCompleter executorCompleter) {
                completions = executorCompleter.onTabComplete(sender, this, alias, args);
            }
        } catch (Throwable exception) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + " "
                    + String.join(" ", args) + "' in plugin " + owningPlugin.getDescription().getFullName(), exception);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    /**
     * Null is stored as given, so getExecutor returns null; Bukkit puts the owning plugin in its
     * place.
     */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
