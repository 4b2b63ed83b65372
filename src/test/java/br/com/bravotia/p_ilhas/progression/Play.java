package br.com.bravotia.p_ilhas.progression;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Test helper, not a test: players with islands, the messages they got and the menus they see. */
public final class Play {

    private Play() {
    }

    /** The player joins (clicks not rate-limited) and creates a classic island; returns once it is ready. */
    public static Player withIsland(TestServer server, String name) {
        Player player = server.join(name);
        player.setPermission("pilhas.antiexploit.bypass", true);
        server.command(name, "/ilha criar classic");
        assertTrue(server.tickUntil(() -> island(server, name) != null && island(server, name).isReady(), 10_000), name + "'s island is not ready");
        return player;
    }

    /** The island the named player belongs to, or null. */
    public static Island island(TestServer server, String name) {
        return server.island(name);
    }

    /** True when the player was sent the language key, rendered with the placeholders (key, value, ...). */
    public static boolean said(TestServer server, String name, String key, String... placeholders) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            values.put(placeholders[i], placeholders[i + 1]);
        }
        String expected = server.plugin().getLanguageService().render(key, values);
        return server.messages(name).contains(expected);
    }

    /** The title of the player's open window, colour codes removed. */
    public static String title(TestServer server, String name) {
        return server.call(() -> Server.stripColors(server.player(name).getOpenInventory().getTitle()));
    }

    /** Name and lore of the item at that slot of the open window, " | " between lines, or "" when empty. */
    public static String slot(TestServer server, String name, int slot) {
        return server.call(() -> {
            ItemStack item = server.player(name).getOpenInventory().getTopInventory().getItem(slot);
            if (item == null || item.getType().isAir()) {
                return "";
            }
            ItemMeta meta = item.getItemMeta();
            List<String> lines = new ArrayList<>();
            lines.add(meta != null && meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name());
            if (meta != null && meta.hasLore()) {
                lines.addAll(meta.getLore());
            }
            return Server.stripColors(String.join(" | ", lines));
        });
    }

    /** How many of that material the player carries. */
    public static int count(TestServer server, String name, Material material) {
        return server.call(() -> {
            int total = 0;
            for (ItemStack item : server.player(name).getInventory().getContents()) {
                if (item != null && item.getType() == material) {
                    total += item.getAmount();
                }
            }
            return total;
        });
    }
}
