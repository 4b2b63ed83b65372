/*
 * Builds island leaderboards for each configured category. reload reads top.yml to get the default
 * and maximum limits and, for each enabled category, its limit and display name. refresh runs on
 * the main thread: it snapshots the stats of ready islands once, then ranks that snapshot for each
 * category, caches the result and passes it to storage. The read methods serve only the cache, so
 * they return empty lists until refresh has run. Category ids are upper-cased on write and on
 * every lookup.
 */
package br.com.bravotia.p_ilhas.top;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

public class TopService {
    private final P_Ilhas plugin;
    /**
     * Upper-case category id mapped to the entries from the last refresh.
     */
    private final Map<String, List<TopEntry>> cache = new ConcurrentHashMap<>();
    private final Map<String, Integer> limits = new ConcurrentHashMap<>();
    private final Map<String, String> displayNames = new ConcurrentHashMap<>();
    /**
     * These defaults apply until reload runs.
     */
    private int defaultLimit = 10;
    private int maxLimit = 100;

    public TopService(P_Ilhas plugin) { this.plugin = plugin; }

    public void reload() {
        cache.clear();
        limits.clear();
        displayNames.clear();
        ConfigurationSection root = plugin.getConfigService().get("top.yml").getConfigurationSection("top");
        // The default limit is at least 1 and the maximum is at least the default, so a default of
        // 20 with a max of 5 gives a max of 20.
        defaultLimit = Math.max(1, root == null ? 10 : root.getInt("default_limit", 10));
        maxLimit = Math.max(defaultLimit, root == null ? 100 : root.getInt("max_limit", 100));
        ConfigurationSection categories = plugin.getConfigService().get("top.yml").getConfigurationSection("top.categories");
        // With no categories section, only LEVEL and BANK are set up, both with the default limit.
        if (categories == null) {
            limits.put("LEVEL", defaultLimit); limits.put("BANK", defaultLimit);
            displayNames.put("LEVEL", "&aTop Nível"); displayNames.put("BANK", "&6Top Banco");
            return;
        }
        for (String rawId : categories.getKeys(false)) {
            // Disabled categories get no limit and no cache entry, and they do not appear in
            // categories().
            if (!categories.getBoolean(rawId + ".enabled", true)) continue;
            String id = rawId.toUpperCase(Locale.ROOT);
            // Per-category limits are clamped to 1..maxLimit, so 500 with a max of 100 becomes
            // 100.
            limits.put(id, Math.min(maxLimit, Math.max(1, categories.getInt(rawId + ".limit", defaultLimit))));
            displayNames.put(id, categories.getString(rawId + ".display_name", id));
        }
    }

    public void refresh() {
        // Off the main thread, refresh reschedules itself there and returns, so island and score
        // reads run on the main thread.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::refresh);
            return;
        }
        // Loads the configuration lazily if reload never filled the limits.
        if (limits.isEmpty()) reload();
        // One snapshot built up front means every category ranks the same values, even if islands
        // change during the loop.
        List<TopIslandSnapshot> islands = plugin.getIslandManager().getIslands().stream()
                .filter(Island::isReady)
                .map(island -> new TopIslandSnapshot(island.getId(), island.getOwnerName(), island.getName(),
                        island.getLevel(), island.getBank(), island.getCompletedMissions().size(),
                        island.getMembers().size(),
                        island.getUpgrades().values().stream().mapToInt(Integer::intValue).sum(),
                        island.getResetsUsed(),
                        island.getMissionProgress("stat_playtime"),
                        island.getMissionProgress("stat_blocks_broken"),
                        island.getMissionProgress("stat_generator_mined"),
                        plugin.getBlockScoreService().score(island, IslandDimension.OVERWORLD),
                        plugin.getBlockScoreService().score(island, IslandDimension.NETHER),
                        plugin.getBlockScoreService().score(island, IslandDimension.END)))
                .toList();
        // Each enabled category's cached list is replaced and also handed to storage.
        for (String type : limits.keySet()) {
            var top = buildTop(type, limits.get(type), islands);
            cache.put(type, top);
            plugin.getStorageService().saveTopCache(type, top);
        }
    }

    public List<TopEntry> levelTop() { return entries("LEVEL"); }
    public List<TopEntry> bankTop() { return entries("BANK"); }
    /**
     * An unknown type gives an empty list, not null.
     */
    public List<TopEntry> entries(String type) { return cache.getOrDefault(type.toUpperCase(Locale.ROOT), List.of()); }
    public Set<String> categories() { return new java.util.TreeSet<>(limits.keySet()); }
    public String displayName(String type) { return displayNames.getOrDefault(type.toUpperCase(Locale.ROOT), type.toUpperCase(Locale.ROOT)); }
    public int limit(String type) { return limits.getOrDefault(type.toUpperCase(Locale.ROOT), defaultLimit); }
    /**
     * Returns the 1-based position, or -1 if the island is not in the cached list, which includes
     * islands ranked below the limit.
     */
    public int rankLevel(UUID islandId) { for (var entry : entries("LEVEL")) if (entry.islandId().equals(islandId)) return entry.position(); return -1; }
    public int rankBank(UUID islandId) { for (var entry : entries("BANK")) if (entry.islandId().equals(islandId)) return entry.position(); return -1; }

    private List<TopEntry> buildTop(String type, int limit, List<TopIslandSnapshot> islands) {
        // Sorts by metric descending and breaks ties by island name, ignoring case, before
        // applying the limit.
        var sortedIslands = islands.stream().sorted(Comparator
                .comparingDouble((TopIslandSnapshot island) -> metric(type, island)).reversed()
                .thenComparing(TopIslandSnapshot::name, String.CASE_INSENSITIVE_ORDER))
                .limit(limit).toList();
        List<TopEntry> entries = new CopyOnWriteArrayList<>();
        int position = 1;
        for (var island : sortedIslands) {
            entries.add(new TopEntry(position++, island.id(), island.ownerName(), island.name(), metric(type, island)));
        }
        return entries;
    }

    private double metric(String type, TopIslandSnapshot island) {
        // Any type without its own case, including LEVEL and custom ids, ranks by island level.
        return switch (type.toUpperCase(Locale.ROOT)) {
            case "BANK" -> island.bank();
            case "MISSIONS" -> island.completedMissions();
            case "MEMBERS" -> island.members();
            case "UPGRADES" -> island.upgrades();
            case "RESETS" -> island.resets();
            case "PLAYTIME" -> island.playtime();
            case "BLOCKS_BROKEN" -> island.blocksBroken();
            case "GENERATOR_MINED" -> island.generatorMined();
            case "BLOCKS_OVERWORLD" -> island.blocksOverworld();
            case "BLOCKS_NETHER" -> island.blocksNether();
            case "BLOCKS_END" -> island.blocksEnd();
            default -> island.level();
        };
    }

    /**
     * An immutable copy of every value that metric can read, taken once per refresh.
     */
    private record TopIslandSnapshot(UUID id, String ownerName, String name, int level, double bank,
                                     int completedMissions, int members, int upgrades, int resets,
                                     long playtime, long blocksBroken, long generatorMined,
                                     long blocksOverworld, long blocksNether, long blocksEnd) {}
}
