/*
 * Turns gameplay events into island progression activity. Block breaks, placements, caught fish
 * and mob kills count only when the acting player is in survival or adventure mode, is not marked
 * as an NPC, and acts on a ready island they belong to. Each player and action pair is also
 * throttled by a minimum interval read from progression.yml. Mission completions are recorded with
 * none of these checks, and a deleted island is removed from the progression service. All of the
 * throttled handlers share the lastActions timestamps through eligible.
 */
package br.com.bravotia.p_ilhas.progression;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.event.IslandDeleteEvent;
import br.com.bravotia.p_ilhas.event.MissionCompleteEvent;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.season.SeasonActionType;
import br.com.bravotia.p_ilhas.util.BlockKey;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;

public final class ProgressionListener implements Listener {
    private final P_Ilhas plugin;
    /**
     * Holds the last attempt time in milliseconds for each player and action name. Every throttled
     * attempt updates it, including attempts that are rejected.
     */
    private final Map<ActionKey, Long> lastActions = new ConcurrentHashMap<>();

    public ProgressionListener(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Blocks that the island manager reports as placed earn no break activity. This check runs
        // before any island lookup.
        if (plugin.getIslandManager().isPlaced(BlockKey.of(event.getBlock().getLocation()))) return;
        Island island = ownIsland(event.getPlayer(), event.getBlock().getLocation());
        if (island == null || !eligible(event.getPlayer(), SeasonActionType.BLOCK_BREAK.name())) return;
        plugin.getIslandProgressionService().recordActivity(island, SeasonActionType.BLOCK_BREAK, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Island island = ownIsland(event.getPlayer(), event.getBlockPlaced().getLocation());
        if (island == null || !eligible(event.getPlayer(), SeasonActionType.BLOCK_PLACE.name())) return;
        plugin.getIslandProgressionService().recordActivity(island, SeasonActionType.BLOCK_PLACE, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Only the CAUGHT_FISH state counts; every other fishing state is ignored. The island is
        // found from the player's own location, not the hook's.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        Island island = ownIsland(event.getPlayer(), event.getPlayer().getLocation());
        if (island == null || !eligible(event.getPlayer(), SeasonActionType.FISH.name())) return;
        plugin.getIslandProgressionService().recordActivity(island, SeasonActionType.FISH, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMobKill(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // Deaths with no player killer, and entities the season service marks as invasion
        // entities, never count. The island is found from where the entity died.
        if (killer == null || plugin.getSeasonService().isInvasionEntity(event.getEntity())) return;
        Island island = ownIsland(killer, event.getEntity().getLocation());
        if (island == null || !eligible(killer, SeasonActionType.MOB_KILL.name())) return;
        plugin.getIslandProgressionService().recordActivity(island, SeasonActionType.MOB_KILL, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMissionComplete(MissionCompleteEvent event) {
        // The island comes from the event itself, so no membership, game mode or interval check
        // applies.
        plugin.getIslandProgressionService().recordActivity(event.getIsland(), SeasonActionType.MISSION_COMPLETE, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onIslandDelete(IslandDeleteEvent event) {
        plugin.getIslandProgressionService().removeIsland(event.getIsland());
    }

    /**
     * Returns null for a missing player or location, creative or spectator mode, NPC metadata, no
     * island at the location, an island that is not ready, or a non-member.
     */
    private Island ownIsland(Player player, Location location) {
        if (player == null || location == null) return null;
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR || player.hasMetadata("NPC")) return null;
        Island island = plugin.getIslandManager().getIslandAt(location).orElse(null);
        if (island == null || !island.isReady() || !island.isMember(player.getUniqueId())) return null;
        return island;
    }

    private boolean eligible(Player player, String action) {
        // The interval is reread from configuration on every call and defaults to 100 ms. Negative
        // values are clamped to 0, which turns throttling off.
        long interval = Math.max(0L, plugin.getConfigService().get("progression.yml").getLong("settings.minimum_action_interval_millis", 100L));
        if (interval <= 0L) return true;
        long now = System.currentTimeMillis();
        ActionKey key = new ActionKey(player.getUniqueId(), action);
        // The new time is stored even when the action is rejected. With a 100 ms interval,
        // attempts at 1000, 1050 and 1120 ms give accept, reject (50 < 100) and reject (70 < 100).
        Long previous = lastActions.put(key, now);
        // Pruning only starts once the map holds more than 20,000 entries. It then drops entries
        // older than 60 seconds.
        if (lastActions.size() > 20_000) {
            lastActions.entrySet().removeIf(e -> now - e.getValue() > 60_000L);
        }
        return previous == null || now - previous >= interval;
    }

    private record ActionKey(UUID playerId, String action) {}
}
