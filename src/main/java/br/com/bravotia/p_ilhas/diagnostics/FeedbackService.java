/*
 * Accepts a one-line feedback message from a player, checks its length against configured limits,
 * applies a per-player cooldown and stores it with the player's position, island and plugin
 * version through the storage service. submit returns null when the feature is off, input is null
 * or storage fails, and TOO_SHORT or COOLDOWN for rejected messages. Otherwise it returns the
 * first 8 characters of the stored id.
 */
package br.com.bravotia.p_ilhas.diagnostics;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class FeedbackService {
    private final P_Ilhas plugin;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public FeedbackService(P_Ilhas plugin) { this.plugin = plugin; }

    public String submit(Player player, String message) {
        if (player == null || message == null) return null;
        if (!plugin.getConfig().getBoolean("maintenance.beta_feedback.enabled", true)) return null;
        String clean = message.replace('\n', ' ').replace('\r', ' ').trim();
        // Limits are clamped: the minimum is at least 5, the maximum never below the minimum and
        // the cooldown at least 10 seconds. A configured minimum of 3 becomes 5.
        int minLength = Math.max(5, plugin.getConfig().getInt("maintenance.beta_feedback.minimum_length", 10));
        int maxLength = Math.max(minLength, plugin.getConfig().getInt("maintenance.beta_feedback.maximum_length", 500));
        if (clean.length() < minLength) return "TOO_SHORT";
        // Overlong messages are cut down rather than rejected.
        if (clean.length() > maxLength) clean = clean.substring(0, maxLength);
        long cooldown = Math.max(10L, plugin.getConfig().getLong("maintenance.beta_feedback.cooldown_seconds", 300L)) * 1000L;
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(player.getUniqueId());
        if (last != null && now - last < cooldown) return "COOLDOWN";

        // The island the player stands on comes first and the player's own island is the fallback;
        // with neither, the context records none.
        Island island = plugin.getIslandManager().getIslandAt(player.getLocation())
                .or(() -> plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()))
                .orElse(null);
        String id = UUID.randomUUID().toString();
        String context = "world=" + player.getWorld().getName()
                + ",x=" + player.getLocation().getBlockX()
                + ",y=" + player.getLocation().getBlockY()
                + ",z=" + player.getLocation().getBlockZ()
                + ",island=" + (island == null ? "none" : island.getId())
                + ",plugin=" + plugin.getPluginMeta().getVersion();
        if (!plugin.getStorageService().insertFeedback(id, player.getUniqueId(), player.getName(), island == null ? null : island.getId(), clean, context)) {
            return null;
        }
        // The cooldown starts only after a successful insert, so rejected or failed submissions do
        // not block a retry.
        cooldowns.put(player.getUniqueId(), now);
        return id.substring(0, 8);
    }
}
