/*
 * Finds other islands to show as neighbors of a source island, filtered by settings from
 * neighbors.yml, either as entries sorted by distance and then owner name, or as a plain count.
 * reload must run before use, since until then enabled is false and both methods return empty
 * results. Full listings are cached in the plugin cache service's "neighbors" region for at least
 * one second. Counts use the local countCache with the configured lifetime, and reload clears both
 * caches.
 */
package br.com.bravotia.p_ilhas.neighbor;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

public class NeighborService {
    private final P_Ilhas plugin;
    /**
     * Keyed by source island id; each entry holds a count and the time it was computed.
     */
    private final Map<UUID, CachedCount> countCache = new ConcurrentHashMap<>();
    private boolean enabled;
    private boolean onlyPublic;
    private boolean requireVisitWarp;
    private int maxResults;
    private int maxDistance;
    private long countCacheMillis;

    public NeighborService(P_Ilhas plugin) { this.plugin = plugin; }

    public void reload() {
        YamlConfiguration config = plugin.getConfigService().get("neighbors.yml");
        enabled = config.getBoolean("neighbors.enabled", true);
        onlyPublic = config.getBoolean("neighbors.only_public", true);
        requireVisitWarp = config.getBoolean("neighbors.require_visit_warp", true);
        // At least one result is always allowed, and zero for max_distance_blocks means no
        // distance limit.
        maxResults = Math.max(1, config.getInt("neighbors.max_results", 28));
        maxDistance = Math.max(0, config.getInt("neighbors.max_distance_blocks", 0));
        // Clamped to 0–300 seconds; 0 turns off the count cache.
        long seconds = Math.max(0L, Math.min(300L, config.getLong("neighbors.count_cache_seconds", 5L)));
        countCacheMillis = seconds * 1000L;
        invalidateAll();
    }

    public boolean isEnabled() { return enabled; }

    public List<NeighborEntry> neighbors(Island source) {
        if (!enabled || source == null) return List.of();
        // The listing lifetime has a floor of 1000 ms, so it stays cached for a second even when
        // count caching is off. The limit is applied after sorting, which keeps the nearest
        // maxResults islands.
        return plugin.getCacheService().get("neighbors", source.getId(), Math.max(1000L, countCacheMillis), () -> candidates(source)
                .map(candidate -> toEntry(source, candidate))
                .sorted(Comparator.comparingInt(NeighborEntry::distance).thenComparing(entry -> entry.island().getOwnerName(), String.CASE_INSENSITIVE_ORDER))
                .limit(maxResults).toList());
    }

    public int countNeighbors(Island source) {
        if (!enabled || source == null) return 0;
        long now = System.currentTimeMillis();
        CachedCount cached = countCache.get(source.getId());
        if (countCacheMillis > 0 && cached != null) {
            // If the clock went backwards, age becomes Long.MAX_VALUE and the count is recomputed.
            long age = now >= cached.createdAt() ? now - cached.createdAt() : Long.MAX_VALUE;
            if (age <= countCacheMillis) return cached.value();
        }
        // Capped at maxResults so the count equals the length of the list neighbors returns.
        int count = (int) candidates(source).limit(maxResults).count();
        if (countCacheMillis > 0) countCache.put(source.getId(), new CachedCount(count, now));
        return count;
    }

    public void invalidateAll() {
        countCache.clear();
        // Region invalidation is skipped when the cache service is not available.
        if (plugin.getCacheService() != null) plugin.getCacheService().invalidateRegion("neighbors");
    }

    private Stream<Island> candidates(Island source) {
        // Drops the source itself, islands not ready, non-public islands when onlyPublic is set,
        // islands not listable for visits when a visit warp is required, and islands beyond
        // maxDistance when it is positive.
        return plugin.getIslandManager().getIslands().stream()
                .filter(candidate -> !candidate.getId().equals(source.getId()))
                .filter(Island::isReady)
                .filter(candidate -> !onlyPublic || candidate.isPublicIsland())
                .filter(candidate -> !requireVisitWarp || candidate.isListableForVisits(true))
                .filter(candidate -> maxDistance <= 0 || distance(source, candidate) <= maxDistance);
    }

    private NeighborEntry toEntry(Island source, Island candidate) {
        // Only the horizontal x and z offsets between island centers are used.
        double dx = candidate.getCenter().x() - source.getCenter().x();
        double dz = candidate.getCenter().z() - source.getCenter().z();
        int distance = roundedDistance(dx, dz);
        // Counts members for whom Bukkit currently returns an online player.
        int online = (int) candidate.getMembers().keySet().stream().filter(id -> Bukkit.getPlayer(id) != null).count();
        return new NeighborEntry(candidate, distance, direction(dx, dz), online);
    }

    private int distance(Island source, Island candidate) {
        return roundedDistance(candidate.getCenter().x() - source.getCenter().x(), candidate.getCenter().z() - source.getCenter().z());
    }

    private int roundedDistance(double dx, double dz) {
        double distance = Math.hypot(dx, dz);
        // Caps at Integer.MAX_VALUE before casting; for example, dx 3 and dz 4 give 5.
        return distance >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.round(distance);
    }

    /**
     * Treats +x as east and +z as south and splits the angle into eight 45-degree sectors centred
     * on east at 0°. For example, dx 0 and dz 10 gives 90°, south, while dx -10 and dz -10 gives
     * -135°, shifted to 225°, northwest.
     */
    public String direction(double dx, double dz) {
        // Offsets below 0.0001 on both axes count as the same spot and return the localized center
        // label.
        if (Math.abs(dx) < 0.0001D && Math.abs(dz) < 0.0001D) return plugin.getLanguageService().get("neighbors.directions.center");
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        if (angle < 0) angle += 360D;
        if (angle >= 337.5D || angle < 22.5D) return plugin.getLanguageService().get("neighbors.directions.east");
        if (angle < 67.5D) return plugin.getLanguageService().get("neighbors.directions.southeast");
        if (angle < 112.5D) return plugin.getLanguageService().get("neighbors.directions.south");
        if (angle < 157.5D) return plugin.getLanguageService().get("neighbors.directions.southwest");
        if (angle < 202.5D) return plugin.getLanguageService().get("neighbors.directions.west");
        if (angle < 247.5D) return plugin.getLanguageService().get("neighbors.directions.northwest");
        if (angle < 292.5D) return plugin.getLanguageService().get("neighbors.directions.north");
        return plugin.getLanguageService().get("neighbors.directions.northeast");
    }

    private record CachedCount(int value, long createdAt) {}
}
