/*
 * Tracks each player's last activity time and, on each tick call, does two things: it grants
 * island play-time mission progress to members standing on their own island, and it sends
 * long-idle visitors back to spawn. Activity stamps arrive through markActive and are dropped by
 * clear. reload must run first: until then enabled is false, so no player counts as AFK. The AFK
 * test compares the stamp against a configured threshold. Removing a visitor also needs the
 * island's afk_kick_visitors setting and a longer kick threshold.
 */
package br.com.bravotia.p_ilhas.player;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.mission.MissionType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AfkService {

    private final P_Ilhas plugin;
    /**
     * Last activity in epoch millis per player UUID. A player with no entry is treated as having
     * just been active, so they never count as AFK.
     */
    private final Map<UUID, Long> lastActivityAt = new ConcurrentHashMap<>();

    private boolean enabled;
    private long detectAfterMillis;
    private boolean stopMissionProgress;
    private boolean teleportVisitorToSpawn;
    private long kickVisitorAfterMillis;

    public AfkService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void reload() {

        this.enabled = plugin.getConfigService().get("afk.yml")
                .getBoolean("afk.enabled", true);

        // The threshold is floored at 30 seconds: a configured 10 seconds gives max(30000, 10000)
        // = 30000 ms.
        this.detectAfterMillis = Math.max(
                30_000L,
                plugin.getConfigService().get("afk.yml")
                        .getLong("afk.detect_after_seconds", 300L) * 1000L
        );

        this.stopMissionProgress = plugin.getConfigService().get("afk.yml")
                .getBoolean("afk.actions.stop_mission_progress", true);

        this.teleportVisitorToSpawn = plugin.getConfigService().get("afk.yml")
                .getBoolean("afk.actions.teleport_visitor_to_spawn", true);

        // The kick delay never drops below the AFK threshold; with defaults it is 900000 ms
        // against 300000 ms.
        this.kickVisitorAfterMillis = Math.max(
                this.detectAfterMillis,
                plugin.getConfigService().get("afk.yml")
                        .getLong("afk.actions.kick_from_island_after_seconds", 900L) * 1000L
        );
    }

    public void markActive(Player player) {

        if (player == null) {
            return;
        }

        lastActivityAt.put(
                player.getUniqueId(),
                System.currentTimeMillis()
        );
    }

    public void clear(Player player) {

        if (player == null) {
            return;
        }

        lastActivityAt.remove(player.getUniqueId());
    }

    public boolean isAfk(Player player) {

        if (!enabled || player == null) {
            return false;
        }

        long lastActivity = lastActivityAt.getOrDefault(
                player.getUniqueId(),
                System.currentTimeMillis()
        );

        return System.currentTimeMillis() - lastActivity >= detectAfterMillis;
    }

    public long afkSeconds(Player player) {

        if (player == null) {
            return 0L;
        }

        long lastActivity = lastActivityAt.getOrDefault(
                player.getUniqueId(),
                System.currentTimeMillis()
        );

        return Math.max(
                0L,
                (System.currentTimeMillis() - lastActivity) / 1000L
        );
    }

    public void tick() {

        for (Player player : Bukkit.getOnlinePlayers()) {

            boolean afk = enabled && isAfk(player);

            // Play time is granted unless the player is AFK and stopping mission progress is
            // switched on.
            if (!afk || !stopMissionProgress) {

                Island island = plugin.getIslandManager()
                        .getIslandAt(player.getLocation())
                        .orElse(null);

                if (island != null && island.isMember(player.getUniqueId())) {

                    plugin.getMissionService().progress(
                            player,
                            island,
                            MissionType.PLAY_TIME_ON_ISLAND,
                            "PLAY_TIME_ON_ISLAND",
                            plugin.getMissionService().playtimeIntervalSeconds()
                    );
                }
            }

            if (enabled && afk) {
                enforceVisitorAfk(player);
            }
        }
    }

    private void enforceVisitorAfk(Player player) {

        Island island = plugin.getIslandManager()
                .getIslandAt(player.getLocation())
                .orElse(null);

        // Only visitors are removed; members idling on their own island stay put.
        if (island == null || island.isMember(player.getUniqueId())) {
            return;
        }

        if (!plugin.getIslandSettingsService().value(
                island,
                "afk_kick_visitors",
                false
        )) {
            return;
        }

        // afkSeconds truncates to whole seconds, so at 899.9 idle seconds the check reads 899000 <
        // 900000 and waits another tick.
        if (!teleportVisitorToSpawn
                || afkSeconds(player) * 1000L < kickVisitorAfterMillis) {
            return;
        }

        plugin.getBorderService().removeBorder(player);

        // Sends the visitor to the spawn of the first loaded world.
        player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());

        plugin.getLanguageService().send(
                player,
                "afk.visitor_removed"
        );

        // Resets the idle timer so the player is not treated as AFK again right after the
        // teleport.
        markActive(player);
    }
}
