package br.com.bravotia.p_ilhas.market;

import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Chest;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Test helper, not a test: players with islands on the shared server, typing and clicking as a client would. */
public final class IslandPlay {

    public final TestServer server = TestServer.shared();

    /** Joins the player, creates a classic island and leaves them standing on its starter chest, looking down at it. */
    public Island island(String name) {
        server.join(name);
        server.command(name, "/ilha criar classic");
        assertTrue(() -> islandOf(name) != null, 400);
        Island island = islandOf(name);
        lookAtChest(name, 1);
        return island;
    }

    /** Stands the player that many blocks above the starter chest of their island, looking straight down. */
    public void lookAtChest(String name, int height) {
        lookAtChest(name, islandOf(name), height);
    }

    /** Stands the player that many blocks above the starter chest of that island, looking straight down. */
    public void lookAtChest(String name, Island island, int height) {
        server.run(() -> server.player(name).teleport(new Location(server.server().getWorld(island.getWorldName()),
                island.getCenter().x() + 2, island.getCenter().y() + height, island.getCenter().z() + 2, 0f, 90f)));
    }

    public Island islandOf(String name) {
        return server.island(name);
    }

    /** The starter chest of the island (two blocks from its centre). */
    public Chest chest(Island island) {
        return server.call(() -> (Chest) server.server().getWorld(island.getWorldName()).getBlockAt(
                (int) Math.floor(island.getCenter().x()) + 2, (int) island.getCenter().y(), (int) Math.floor(island.getCenter().z()) + 2).getState());
    }

    public int count(Island island, org.bukkit.Material material) {
        return server.call(() -> {
            int total = 0;
            for (ItemStack item : chest(island).getInventory().getContents()) {
                total += item != null && item.getType() == material ? item.getAmount() : 0;
            }
            return total;
        });
    }

    /** The player types the line; fails unless a message containing the expected text arrives (async replies included). */
    public void expect(String name, String line, String expected) {
        int before = server.messages(name).size();
        server.command(name, line);
        awaitMessage(name, before, expected);
    }

    /** Clicks a slot of the open menu (after the menu-click cooldown); fails unless a message containing the text arrives. */
    public void expectClick(String name, int slot, String expected) {
        int before = click(name, slot);
        awaitMessage(name, before, expected);
    }

    /** Clicks a slot of the open menu after the menu-click cooldown; returns the player's message count before the click. */
    public int click(String name, int slot) {
        pause(300);
        int before = server.messages(name).size();
        server.console(name + " click " + slot);
        return before;
    }

    /** One console line; fails unless the server prints a line containing the expected text. */
    public void expectConsole(String line, String expected) {
        int before = server.output().size();
        server.console(line);
        if (!server.tickUntil(() -> String.join("\n", since(server.output(), before)).contains(expected), 300)) {
            throw new AssertionError("expected \"" + expected + "\" after " + line + ", got:\n" + String.join("\n", since(server.output(), before)));
        }
    }

    /** Title and items (name and lore, colours removed) of the open menu, or "" when none is open. */
    public String menu(String name) {
        return server.call(() -> {
            InventoryView view = server.player(name).getOpenInventory();
            StringBuilder text = new StringBuilder(Server.stripColors(view.getTitle()));
            for (ItemStack item : view.getTopInventory().getContents()) {
                ItemMeta meta = item == null || !item.hasItemMeta() ? null : item.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    text.append('\n').append(Server.stripColors(meta.getDisplayName()));
                    (meta.hasLore() ? meta.getLore() : List.<String>of()).forEach(line -> text.append(" | ").append(Server.stripColors(line)));
                }
            }
            return text.toString();
        });
    }

    /** Ticks (letting async work run) until the condition holds; fails the test if it never does. */
    public void assertTrue(BooleanSupplier condition, int maxTicks) {
        if (!server.tickUntil(condition, maxTicks)) {
            throw new AssertionError("condition not reached after " + maxTicks + " ticks");
        }
    }

    public void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void awaitMessage(String name, int before, String expected) {
        if (!server.tickUntil(() -> text(since(server.player(name).getMessages(), before)).contains(expected), 300)) {
            throw new AssertionError("expected \"" + expected + "\" for " + name + ", got:\n" + text(since(server.messages(name), before)));
        }
    }

    private static List<String> since(List<String> lines, int before) {
        return List.copyOf(lines.subList(Math.min(before, lines.size()), lines.size()));
    }

    private static String text(List<String> lines) {
        return Server.stripColors(String.join("\n", lines));
    }
}
