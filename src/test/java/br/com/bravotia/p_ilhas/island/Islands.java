package br.com.bravotia.p_ilhas.island;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import br.com.bravotia.p_ilhas.TestServer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Shared steps of the island tests (not a test): players with islands, the island of a player, database reads. */
public final class Islands {

    private Islands() {
    }

    /** Joins the player, with the action-guard cooldowns bypassed, so commands typed in a row all run. */
    public static Player join(TestServer server, String name) {
        Player player = server.join(name);
        server.run(() -> player.setPermission("pilhas.antiexploit.bypass", true));
        return player;
    }

    /** Joins the player and creates the classic island, ticking until it is ready. */
    public static Island create(TestServer server, String name) {
        join(server, name);
        server.command(name, "/ilha criar classic");
        assertTrue(await(server, () -> of(server, name) != null, 400), name + " got no island: " + server.messages(name));
        return of(server, name);
    }

    /** Ticks (maxTicks/100 at a time, pausing for async work) until the condition holds; false after maxTicks and 10 s. */
    public static boolean await(TestServer server, BooleanSupplier condition, int maxTicks) {
        long deadline = System.currentTimeMillis() + 10_000L;
        int step = Math.max(1, maxTicks / 100);
        for (int ticks = 0; ticks < maxTicks || System.currentTimeMillis() < deadline; ticks += step) {
            if (server.call(condition::getAsBoolean)) {
                return true;
            }
            server.tick(step);
            pause(5L);
        }
        return server.call(condition::getAsBoolean);
    }

    /** Runs n ticks, then lets pending database work finish (a fifth of a second). */
    public static void settle(TestServer server, int ticks) {
        server.tick(ticks);
        pause(200L);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** Clicks the first item of the open window whose name (colours removed) is that text. */
    public static void click(TestServer server, String name, String itemName) {
        int slot = server.call(() -> {
            Inventory top = server.player(name).getOpenInventory().getTopInventory();
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                        && item.getItemMeta().getDisplayName().replaceAll("§.", "").equals(itemName)) {
                    return i;
                }
            }
            return -1;
        });
        assertTrue(slot >= 0, "no item " + itemName + " in the window of " + name);
        server.console(name + " click " + slot);
    }

    /** The player's island, or null. */
    public static Island of(TestServer server, String name) {
        return server.island(name);
    }

    /** The last message the player got, colour codes removed. */
    public static String last(TestServer server, String name) {
        List<String> messages = server.messages(name);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).replaceAll("§.", "");
    }

    /** The first column of the first row of a query on the plug-in's SQLite database, or null; islands and UUIDs are passed as ids. */
    public static String query(TestServer server, String sql, Object... parameters) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder().resolve("database.db"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                Object value = parameters[i] instanceof Island island ? island.getId() : parameters[i];
                statement.setObject(i + 1, value instanceof UUID ? value.toString() : value);
            }
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
