/*
 * Tracks co-op access per island in memory, keyed by island id and then by the guest's UUID,
 * recording who granted it and an optional expiry. Expiry is checked on read: isCoop drops an
 * expired entry when asked, and getCoops and tickExpirations sweep an island's guests through
 * isCoop. Removing a guest can send them, when inside the island, to the first world's spawn,
 * depending on coop.yml. Settings are read from coop.yml on each call.
 */
package br.com.bravotia.p_ilhas.coop;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CoopService {
    private record CoopEntry(UUID owner, long expiresAt) {
        /**
         * An expiresAt of 0 means no limit; otherwise the entry expires once the clock reaches
         * that instant.
         */
        private boolean expired() { return expiresAt > 0L && System.currentTimeMillis() >= expiresAt; }
    }

    private final P_Ilhas plugin;
    private final Map<UUID, Map<UUID, CoopEntry>> coopsByIsland = new ConcurrentHashMap<>();

    public CoopService(P_Ilhas plugin) { this.plugin = plugin; }

    public boolean addCoop(Island island, UUID owner, UUID target) {
        if (!enabled() || island == null || owner == null || target == null) return false;
        long durationMinutes = plugin.getConfigService().get("coop.yml").getLong("coop.max_duration_minutes", 0L);
        // A 30-minute limit gives now plus 1,800,000 ms, while zero or negative durations store 0.
        long expiresAt = durationMinutes <= 0L ? 0L : System.currentTimeMillis() + durationMinutes * 60_000L;
        // Adding the same target again replaces its entry, resetting owner and expiry.
        coopsByIsland.computeIfAbsent(island.getId(), ignored -> new ConcurrentHashMap<>()).put(target, new CoopEntry(owner, expiresAt));
        return true;
    }

    public boolean removeCoop(Island island, UUID target) {
        if (island == null || target == null) return false;
        var entries = coopsByIsland.get(island.getId());
        if (entries == null || entries.remove(target) == null) return false;
        teleportIfNeeded(island, target);
        return true;
    }

    public boolean isCoop(Island island, UUID target) {
        // With co-op disabled this answers false but keeps stored entries.
        if (!enabled() || island == null || target == null) return false;
        var entries = coopsByIsland.get(island.getId());
        if (entries == null) return false;
        var entry = entries.get(target);
        if (entry == null) return false;
        if (entry.expired()) { entries.remove(target); teleportIfNeeded(island, target); return false; }
        return true;
    }

    public void clearCoops(Island island) {
        if (island == null) return;
        var removed = coopsByIsland.remove(island.getId());
        if (removed == null) return;
        removed.keySet().forEach(target -> teleportIfNeeded(island, target));
    }

    public void clearCoopsByOwner(UUID owner) {
        if (owner == null) {
            return;
        }
        if (!plugin.getConfigService().get("coop.yml").getBoolean("coop.expire_when_owner_quits", true)) {
            return;
        }
        for (Island island : plugin.getIslandManager().getIslands()) {
            var entries = coopsByIsland.get(island.getId());
            if (entries == null) {
                continue;
            }
            // Only grants made by this owner are removed, and guests added by other members stay.
            boolean changed = entries.entrySet().removeIf(entry -> entry.getValue().owner().equals(owner));
            if (changed) {
                for (var online : org.bukkit.Bukkit.getOnlinePlayers()) {
                    // Every online player inside the island who is neither a remaining guest nor a
                    // member is sent out and told why.
                    if (island.contains(online.getLocation()) && !isCoop(island, online.getUniqueId()) && !island.isMember(online.getUniqueId())) {
                        teleportIfNeeded(island, online.getUniqueId());
                        plugin.getLanguageService().send(online, "coop.removed_by_owner_quit");
                    }
                }
            }
        }
    }

    public Collection<UUID> getCoops(Island island) {
        if (island == null) return Collections.emptyList();
        var entries = coopsByIsland.get(island.getId());
        if (entries == null) return Collections.emptyList();
        // Going through isCoop teleports guests whose access expired. With co-op disabled, isCoop
        // is false for all, so this empties the island's set without teleporting anyone.
        entries.keySet().removeIf(target -> !isCoop(island, target));
        // The view is read-only but live, showing later additions and removals.
        return Collections.unmodifiableSet(entries.keySet());
    }

    public void clearAll() {
        for (var island : plugin.getIslandManager().getIslands()) clearCoops(island);
        // Clearing island by island lets present guests be teleported, and the final clear drops
        // entries for islands the manager no longer lists.
        coopsByIsland.clear();
    }

    public void tickExpirations() {
        for (var island : plugin.getIslandManager().getIslands()) getCoops(island);
    }

    private boolean enabled() { return plugin.getConfigService().get("coop.yml").getBoolean("coop.enabled", true); }
    private void teleportIfNeeded(Island island, UUID target) {
        if (!plugin.getConfigService().get("coop.yml").getBoolean("coop.teleport_on_remove", true)) return;
        Player player = Bukkit.getPlayer(target);
        if (player == null || !player.isOnline() || !island.contains(player.getLocation())) return;
        // With no worlds loaded, nothing happens and the border is left in place.
        var spawn = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst().getSpawnLocation();
        if (spawn != null) { plugin.getBorderService().removeBorder(player); player.teleport(spawn); }
    }
}
