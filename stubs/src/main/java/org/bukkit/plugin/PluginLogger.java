// Stand-in for the Paper API: a logger whose records are printed as server output with a "[prefix] " tag.
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;

public class PluginLogger extends Logger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** A prefix of null prints the bare message (the server's own logger). */
    public PluginLogger(String name, String prefix, Server server) {
        super(name, null);
        // Records go straight to the server's print instead of up to the server logger as their
        // parent, as in the API. A null prefix prints no tag, whereas the API falls back to the
        // plug-in's name.
        setUseParentHandlers(false);
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder line = new StringBuilder();
                line.append('[').append(LocalTime.now().format(TIME)).append(' ').append(record.getLevel().getName()).append("]: ");
                if (prefix != null) {
                    line.append('[').append(prefix).append("] ");
                }
                line.append(formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                return line.toString();
            }
        };
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    server.print(formatter.format(record));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
