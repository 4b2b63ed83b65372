// Stand-in for the Paper API: thrown when a command's executor or completer fails.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
