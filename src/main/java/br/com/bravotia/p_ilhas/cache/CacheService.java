/*
 * Keeps per-region, in-memory results of loader calls, each stamped with its creation time and
 * treated as fresh while its age is within the TTL given to the lookup. Callers pass a region
 * name, a key and a Supplier, and get either returns the stored value or runs the loader and
 * stores its result. reload reads cache.yml for the switch, default TTL and per-region cap, then
 * drops all entries. Regions are created on first use.
 */
package br.com.bravotia.p_ilhas.cache;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;

public final class CacheService {
    /**
     * Freshness is judged against the TTL of each lookup, not one stored here, so the same entry
     * can be fresh for one caller and stale for another.
     */
    private record Entry(Object value, long createdAt) {}

    private final P_Ilhas plugin;
    private final Map<String, Map<Object, Entry>> caches = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile long defaultTtlMillis;
    private volatile int maxEntriesPerRegion;

    public CacheService(P_Ilhas plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        YamlConfiguration config = plugin.getConfigService().get("cache.yml");
        enabled = config.getBoolean("cache.enabled", true);
        // Seconds become milliseconds, and a negative value is clamped to 0, which makes the
        // three-argument get skip the cache entirely.
        defaultTtlMillis = Math.max(0L, config.getLong("cache.default_ttl_seconds", 10L)) * 1000L;
        // The per-region cap is never below 16.
        maxEntriesPerRegion = Math.max(16, config.getInt("cache.max_entries_per_region", 5000));
        invalidateAll();
    }

    @SuppressWarnings("unchecked")
    public <K, V> V get(String region, K key, long ttlMillis, Supplier<V> loader) {
        // Disabled caching, a non-positive TTL or a null key run the loader every time and store
        // nothing.
        if (!enabled || ttlMillis <= 0L || key == null) {
            return loader.get();
        }
        var values = caches.computeIfAbsent(region, ignored -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        var existing = values.get(key);
        // An age equal to the TTL still counts as fresh: with a TTL of 10000 and an age of 10000,
        // the cached value is returned.
        if (existing != null && now - existing.createdAt <= ttlMillis) {
            return (V) existing.value;
        }
        var value = loader.get();
        // When full, stale entries are pruned first, and if that frees no room the whole region is
        // emptied instead of evicting one entry.
        if (values.size() >= maxEntriesPerRegion) {
            values.entrySet().removeIf(entry -> now - entry.getValue().createdAt > ttlMillis);
            if (values.size() >= maxEntriesPerRegion) {
                values.clear();
            }
        }
        values.put(key, new Entry(value, now));
        return value;
    }

    public <K, V> V get(String region, K key, Supplier<V> loader) {
        return get(region, key, defaultTtlMillis, loader);
    }

    public void invalidate(String region, Object key) {
        var values = caches.get(region);
        if (values != null && key != null) {
            values.remove(key);
        }
    }

    public void invalidateRegion(String region) { caches.remove(region); }
    public void invalidateAll() { caches.clear(); }
    public int size() { return caches.values().stream().mapToInt(Map::size).sum(); }
}
