/*
 * Turns player block breaks, block placements, fish catches and mob kills into season points, and
 * keeps invasion mobs confined to the island they belong to. Each scoring handler first passes
 * `eligible`, which checks that the service is enabled, filters creative players and NPCs, and
 * applies a per-player, per-action interval. It then passes `ownIsland`, which requires that the
 * player be a member of a ready island at the scored location, before calling the season service.
 * The invasion handlers ask the service whether an entity is an invasion mob and which island owns
 * it. They cancel teleports, targeting and damage that leave that island or involve non-members.
 * Island delete, reset and mission events are forwarded to the service, and `lastAction` is the
 * only state held between calls.
 */
package br.com.bravotia.p_ilhas.season;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.event.IslandDeleteEvent;
import br.com.bravotia.p_ilhas.event.IslandResetEvent;
import br.com.bravotia.p_ilhas.event.MissionCompleteEvent;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.BlockKey;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerFishEvent;

/**
 * Feeds season points and guards invasion mobs.
 *
 * <ul>
 *   <li>{@link BlockBreakEvent}/{@link BlockPlaceEvent}/{@link PlayerFishEvent} and mob kills award
 *       {@code actions.*} points but ONLY when the acting player is a member of
 *       the very island being scored, so visiting a friend does not buff their season.</li>
 *   <li>{@link EntityDeathEvent} feeds the invasion ledger;</li>
 *   <li>NPC / creative events are filtered and a per-player rate limit caps
 *       how much server work an autoclicker can drive through the plugin.</li>
 * </ul>
 */
public final class SeasonListener implements Listener {

    private final P_Ilhas plugin;
    /** Last action time per player and action, for the minimum interval. */
    private final Map<ActionKey, Long> lastAction = new ConcurrentHashMap<>();

    public SeasonListener(P_Ilhas plugin) { this.plugin = plugin; }

    /**
     * HIGHEST runs before MONITOR listeners, and ignoreCancelled skips breaks that an earlier
     * listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Player-placed blocks do not count as breakable terrain.
        if (plugin.getIslandManager().isPlaced(BlockKey.of(event.getBlock().getLocation()))) {
            return;
        }
        // The placed-block check comes before `eligible`, so breaking a player-placed block
        // returns early and never records a timestamp that would delay the next real break.
        if (!eligible(event.getPlayer(), SeasonActionType.BLOCK_BREAK)) return;
        // The island is looked up at the broken block, not at the player, so a member standing
        // outside can still score only blocks that lie inside their own island.
        ownIsland(event.getPlayer(), event.getBlock().getLocation()).ifPresent(island ->
                plugin.getSeasonService().awardConfigured(island, SeasonActionType.BLOCK_BREAK));
    }

    /**
     * MONITOR with ignoreCancelled means only placements that survived every other listener are
     * scored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!eligible(event.getPlayer(), SeasonActionType.BLOCK_PLACE)) return;
        // Unlike the other actions, placement passes the block's key to a dedicated service method
        // instead of `awardConfigured`.
        ownIsland(event.getPlayer(), event.getBlock().getLocation()).ifPresent(island ->
                plugin.getSeasonService().awardBlockPlace(island,
                        BlockKey.of(event.getBlock().getLocation())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // The fish event also fires for other states such as casting or reeling in nothing, and
        // only an actual catch scores.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        if (!eligible(event.getPlayer(), SeasonActionType.FISH)) return;
        // The event's own location is not used here, so scoring depends on where the player stands
        // when the catch lands.
        ownIsland(event.getPlayer(), event.getPlayer().getLocation()).ifPresent(island ->
                plugin.getSeasonService().awardConfigured(island, SeasonActionType.FISH));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMobDeath(EntityDeathEvent event) {
        SeasonService seasons = plugin.getSeasonService();
        // This handler checks the service itself instead of relying on `eligible`, because the
        // invasion branch below must run without any player filter.
        if (seasons == null || !seasons.isEnabled()) return;
        Player killer = event.getEntity().getKiller();
        // Invasion mobs are handled before the killer check, so they are processed even when no
        // player killed them, and `killer` may reach the service as null.
        if (seasons.isInvasionEntity(event.getEntity())) {
            event.getDrops().clear();
            event.setDroppedExp(0);
            seasons.onInvasionMobDeath(event.getEntity(), killer);
            // Returning here means killing an invasion mob never also earns the ordinary MOB_KILL
            // points.
            return;
        }
        // `getKiller` is null for deaths not caused by a player, such as fall or fire damage.
        if (killer == null || !eligible(killer, SeasonActionType.MOB_KILL)) return;
        ownIsland(killer, event.getEntity().getLocation()).ifPresent(island ->
                seasons.awardConfigured(island, SeasonActionType.MOB_KILL));
    }

    /**
     * Without ignoreCancelled, this runs even when another listener marked the event cancelled,
     * provided the event type supports cancelling.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onIslandDelete(IslandDeleteEvent event) {
        if (plugin.getSeasonService() != null) {
            // Deletion passes true to `removeIsland`, while a reset passes false in the otherwise
            // identical handler below.
            plugin.getSeasonService().removeIsland(event.getIsland(), true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onIslandReset(IslandResetEvent event) {
        if (plugin.getSeasonService() != null) {
            plugin.getSeasonService().removeIsland(event.getIsland(), false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMissionComplete(MissionCompleteEvent event) {
        if (plugin.getSeasonService() != null) {
            plugin.getSeasonService().onMissionComplete(event.getIsland());
        }
    }

    /** Keeps invasion mobs inside their own island. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInvasionTeleport(EntityTeleportEvent event) {
        SeasonService seasons = plugin.getSeasonService();
        if (seasons == null || !seasons.isInvasionEntity(event.getEntity())) return;
        Island island = seasons.invasionIsland(event.getEntity()).orElse(null);
        // The teleport is cancelled when the owning island cannot be resolved, when there is no
        // destination, or when the destination lies outside the island. A mob whose island record
        // is gone therefore cannot teleport at all.
        if (island == null || event.getTo() == null || !island.contains(event.getTo())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInvasionTarget(EntityTargetLivingEntityEvent event) {
        SeasonService seasons = plugin.getSeasonService();
        if (seasons == null || !seasons.isInvasionEntity(event.getEntity())) return;
        Island island = seasons.invasionIsland(event.getEntity()).orElse(null);
        // Only players who are members and stand inside the island may be targeted. A visiting
        // non-member, a member who has stepped off the island, or any non-player entity is never
        // chosen as a target.
        if (!(event.getTarget() instanceof Player player)
                || island == null || !island.isMember(player.getUniqueId())
                || !island.contains(player.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInvasionDamage(EntityDamageByEntityEvent event) {
        SeasonService seasons = plugin.getSeasonService();
        if (seasons == null) return;
        // A projectile is resolved to the entity that shot it, so an arrow fired by an invasion
        // skeleton counts as damage from an invasion mob.
        Entity source = damageSource(event.getDamager());
        // The first block covers damage dealt by an invasion mob. Because it cancels and returns
        // whenever the victim is not a member player, an invasion mob hitting another invasion mob
        // is always cancelled here.
        if (seasons.isInvasionEntity(source)) {
            Island island = seasons.invasionIsland(source).orElse(null);
            if (!(event.getEntity() instanceof Player player)
                    || island == null || !island.isMember(player.getUniqueId())
                    || !island.contains(player.getLocation())) {
                event.setCancelled(true);
                return;
            }
            double multiplier = seasons.invasionDamageMultiplier(source);
            double adjusted = event.getDamage() * multiplier;
            // The result is clamped to between 0 and 2048, and a non-finite product keeps the
            // original damage. For example, 10 × 1.5 gives 15, while 1000 × 5 gives 5000, which is
            // capped at 2048.
            event.setDamage(Double.isFinite(adjusted) ? Math.max(0.0D, Math.min(2048.0D, adjusted)) : event.getDamage());
        }
        // Damage dealt to an invasion mob is kept only when it comes from a member player,
        // directly or through that player's projectile, who stands inside the island. Other mobs,
        // non-member players and non-player sources are cancelled.
        if (seasons.isInvasionEntity(event.getEntity())) {
            Island island = seasons.invasionIsland(event.getEntity()).orElse(null);
            Player attacker = attackingPlayer(event.getDamager());
            if (island == null || attacker == null || !island.isMember(attacker.getUniqueId())
                    || !island.contains(attacker.getLocation())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInvasionExplosion(EntityExplodeEvent event) {
        if (plugin.getSeasonService() != null
                && plugin.getSeasonService().isInvasionEntity(event.getEntity())) {
            // The explosion itself still happens, but with an empty block list it destroys no
            // blocks.
            event.blockList().clear();
        }
    }

    /** The island at the location, when the player is a member and the island is ready. */
    private Optional<Island> ownIsland(Player player, Location location) {
        Island island = plugin.getIslandManager().getIslandAt(location).orElse(null);
        // An island that exists but is not ready yields empty, so no points are awarded until it
        // is.
        return island != null && island.isMember(player.getUniqueId()) && island.isReady()
                ? Optional.of(island) : Optional.empty();
    }

    /** Filters creative players, NPCs and actions repeated within the minimum interval. */
    private boolean eligible(Player player, SeasonActionType action) {
        SeasonService service = plugin.getSeasonService();
        // Players carrying any "NPC" metadata are excluded, whatever value that metadata holds.
        if (service == null || !service.isEnabled() || player == null
                || player.getGameMode() == GameMode.CREATIVE || player.hasMetadata("NPC")) {
            return false;
        }
        long interval = service.minimumActionIntervalMillis();
        // A non-positive interval turns the rate limit off and leaves the map untouched.
        if (interval <= 0) return true;
        long now = System.currentTimeMillis();
        ActionKey key = new ActionKey(player.getUniqueId(), action);
        // The timestamp is stored before the comparison, so a rejected repeat also refreshes it.
        // With a 500 ms interval, actions at 0, 400 and 800 ms give: accepted, rejected, and
        // rejected again, because 800 − 400 < 500. Continuous input faster than the interval is
        // never accepted.
        Long previous = lastAction.put(key, now);
        if (previous != null && now - previous < interval) {
            return false;
        }
        // Prune stale entries once the map grows large.
        if (lastAction.size() > 10_000) {
            // This removes entries older than 60 seconds, and it runs only on the accepted path.
            // If most entries are recent, the map stays above 10,000 and the scan repeats on each
            // accepted action.
            lastAction.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
        }
        return true;
    }

    /**
     * This returns the player who hit directly or who shot the projectile, and null for every
     * other damager.
     */
    private Player attackingPlayer(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * Projectiles shot by a non-entity source, such as a block, are returned unchanged as the
     * projectile itself.
     */
    private Entity damageSource(Entity damager) {
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity source) {
            return source;
        }
        return damager;
    }

    /**
     * The record compares by both fields, so each action type has its own interval, and breaking a
     * block does not throttle placing one.
     */
    private record ActionKey(UUID playerId, SeasonActionType action) {}
}
