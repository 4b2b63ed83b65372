/*
 * Keeps a block score for each island and dimension, where a block's configured value is scaled by
 * that dimension's multiplier. Incremental updateBlock calls from the listener change the stored
 * number at once and mark it dirty. Full recounts walk an island's area a budgeted number of
 * blocks per tick. One repeating task, run every tick, drives both the recount queue and the
 * batched saving of dirty scores every 100 ticks. load must run first to read settings, restore
 * saved scores and start the task, and shutdown saves pending changes and stops it.
 */
package br.com.bravotia.p_ilhas.score;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Conta blocos reais separadamente para a ilha principal e cada dimensão
 * configurável. Recontagens ocorrem em ticks com orçamento, sem bloquear o
 * servidor.
 */
public final class BlockScoreService {
    private final P_Ilhas plugin;
    /**
     * Configured value per block material; materials missing here fall back to defaultValue in
     * value().
     */
    private final Map<Material, Long> values = new EnumMap<>(Material.class);
    private final EnumMap<IslandDimension, Double> dimensionMultipliers = new EnumMap<>(IslandDimension.class);
    /**
     * Live scores keyed by island id and then by dimension; a missing island or dimension reads as
     * zero.
     */
    private final Map<UUID, EnumMap<IslandDimension, Long>> scores = new ConcurrentHashMap<>();
    /**
     * pending keeps the order of waiting recounts, and queued holds the same keys for duplicate
     * checks, so a key queued twice is scanned once until it is polled.
     */
    private final Queue<ScoreKey> pending = new ArrayDeque<>();
    private final Set<ScoreKey> queued = ConcurrentHashMap.newKeySet();
    /**
     * Keys changed by updateBlock since the last save; flushDirty writes them and removes them.
     */
    private final Set<ScoreKey> dirty = ConcurrentHashMap.newKeySet();

    /**
     * The single recount being scanned; tick takes the next key from pending only after this one
     * finishes.
     */
    private ActiveRecount active;
    private BukkitTask task;
    /**
     * Ticks since start or since the last periodic recount; drives both the 100-tick save cadence
     * and the recount interval.
     */
    private long tickCounter;
    private long defaultValue = 1;
    private boolean enabled = true;
    private int blocksPerTick = 2_048;
    private long recountIntervalTicks = 12_000L;
    private boolean periodicRecountEnabled;
    private boolean loadChunksForManualRecount;
    private boolean unloadChunksAfter = true;

    public BlockScoreService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void load() {
        reload();
        scores.clear();
        // Saved scores are copied into new EnumMaps, so later updates change only this service's
        // maps.
        var loaded = plugin.getStorageService().loadDimensionScores();
        for (var entry : loaded.entrySet()) {
            EnumMap<IslandDimension, Long> byDimension = new EnumMap<>(IslandDimension.class);
            byDimension.putAll(entry.getValue());
            scores.put(entry.getKey(), byDimension);
        }
        if (enabled && config().getBoolean("settings.recount_on_startup", false)) {
            queueAll();
        }
        start();
    }

    public void reload() {
        YamlConfiguration config = config();
        enabled = config.getBoolean("settings.enabled", true);
        defaultValue = Math.max(0L, config.getLong("settings.default_value", 1));
        // The main config's performance.max-blocks-per-tick wins over the block-values setting,
        // and anything below 256 is raised to 256.
        blocksPerTick = Math.max(256, plugin.getConfig().getInt("performance.max-blocks-per-tick",
                config.getInt("settings.blocks_per_tick", 2_048)));
        // Minutes become ticks at 20 per second: the default 10 gives 10 × 60 × 20 = 12000 ticks,
        // and values below 1 count as one minute.
        recountIntervalTicks = Math.max(1L,
                config.getLong("settings.recount_interval_minutes", 10L)) * 60L * 20L;
        periodicRecountEnabled = config.getBoolean("settings.periodic_full_recount_enabled", false);
        loadChunksForManualRecount = config.getBoolean("settings.load_chunks", true);
        unloadChunksAfter = config.getBoolean("settings.unload_chunks_after", true);
        dimensionMultipliers.clear();
        for (IslandDimension dimension : IslandDimension.values()) {
            double multiplier = config.getDouble(
                    "settings.dimension_multipliers." + dimension.name(), 1.0D);
            // Negative, infinite or NaN multipliers fall back to 1.0, so scaled values are never
            // negative.
            dimensionMultipliers.put(dimension,
                    Double.isFinite(multiplier) && multiplier >= 0.0D ? multiplier : 1.0D);
        }
        // Missing materials are added before values are read, so they appear in the section below
        // with the default value.
        ensureAllBlockMaterials(config);
        values.clear();
        var section = config().getConfigurationSection("values");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Material material = Material.matchMaterial(key);
                // Unknown names and non-block materials are skipped, and negative values are
                // clamped to zero.
                if (material != null && material.isBlock()) {
                    values.put(material, Math.max(0L, section.getLong(key, defaultValue)));
                }
            }
        }
        // Restarting lets a change of enabled take effect: start does nothing when disabled, so no
        // task is left running.
        restartTask();
    }

    public void shutdown() {
        // Dirty scores are saved before the task stops; the active recount is dropped, and its
        // partial total is never stored.
        flushDirty();
        if (task != null) task.cancel();
        task = null;
        pending.clear();
        queued.clear();
        active = null;
    }

    public boolean isEnabled() { return enabled; }
    public long value(Material material) {
        // Air, non-block materials and null are worth zero whatever the values table says.
        if (material == null || material.isAir() || !material.isBlock()) return 0L;
        return values.getOrDefault(material, defaultValue);
    }

    public long score(Island island, IslandDimension dimension) {
        if (island == null || dimension == null) return 0L;
        // The empty fallback map is not stored, so asking about an unknown island creates no
        // entry.
        return scores.getOrDefault(island.getId(), new EnumMap<>(IslandDimension.class))
                .getOrDefault(dimension, 0L);
    }

    public long totalScore(Island island) {
        if (island == null) return 0L;
        long total = 0L;
        for (IslandDimension dimension : IslandDimension.values()) {
            // safeAdd caps at Long.MAX_VALUE instead of overflowing when dimensions are summed.
            total = safeAdd(total, score(island, dimension));
        }
        return total;
    }

    public void updateBlock(Island island, IslandDimension dimension, Material before, Material after) {
        // Changes on islands not marked ready are not tracked at all.
        if (!enabled || island == null || dimension == null || !island.isReady()) return;
        long beforeValue = scaledValue(before, dimension);
        long afterValue = scaledValue(after, dimension);
        // Only the difference matters: with multiplier 1.0, replacing a block worth 2 by one worth
        // 5 adds 3, and swapping equal values returns early without marking anything dirty.
        long delta = afterValue - beforeValue;
        if (delta == 0) return;
        EnumMap<IslandDimension, Long> byDimension = scores.computeIfAbsent(island.getId(),
                ignored -> new EnumMap<>(IslandDimension.class));
        long current = byDimension.getOrDefault(dimension, 0L);
        // Gains stop at Long.MAX_VALUE and losses stop at zero: current 1 with delta -2 gives 0,
        // not -1.
        long next = delta > 0 ? safeAdd(current, delta) : Math.max(0L, current + delta);
        byDimension.put(dimension, next);
        ScoreKey key = new ScoreKey(island.getId(), dimension);
        // The change is marked dirty rather than saved now; the next flushDirty, at most 100 ticks
        // later, saves it.
        dirty.add(key);
        // A recount already running for this key may have scanned the changed block, so its total
        // is outdated.
        if (active != null && active.key.equals(key)) active.stale = true;
        // Milestones are checked only when the score rises, against the total over all dimensions.
        if (delta > 0 && plugin.getIslandProgressionService() != null) {
            plugin.getIslandProgressionService()
                    .checkBlockScoreMilestones(island, totalScore(island));
        }
    }

    public void queueAll() {
        if (!enabled || plugin.getIslandManager() == null) return;
        for (Island island : plugin.getIslandManager().getIslands()) {
            queueRecount(island);
        }
    }

    public void queueRecount(Island island) {
        if (!enabled || island == null) return;
        for (IslandDimension dimension : IslandDimension.values()) {
            var data = island.getDimensionData(dimension);
            // Only generated dimensions are queued; an island with none generated queues nothing.
            if (data != null && data.generated()) queueRecount(island, dimension);
        }
    }

    public void queueRecount(Island island, IslandDimension dimension) {
        if (!enabled || island == null || dimension == null) return;
        ScoreKey key = new ScoreKey(island.getId(), dimension);
        // queued.add returns false for a key already waiting, so pending gets no duplicates; start
        // still runs in case no task is active.
        if (queued.add(key)) pending.offer(key);
        start();
    }

    public void cancelRecount(Island island) {
        if (island == null) return;
        // Drops this island's waiting keys and its running recount without calling complete, so no
        // partial total is stored.
        pending.removeIf(key -> key.islandId().equals(island.getId()));
        queued.removeIf(key -> key.islandId().equals(island.getId()));
        if (active != null && active.key.islandId().equals(island.getId())) active = null;
    }

    public void clearForReset(Island island) {
        if (island == null) return;
        scores.remove(island.getId());
        pending.removeIf(key -> key.islandId().equals(island.getId()));
        queued.removeIf(key -> key.islandId().equals(island.getId()));
        // Dirty keys are removed too, so a later flushDirty cannot write the deleted score back
        // after storage is cleared.
        dirty.removeIf(key -> key.islandId().equals(island.getId()));
        if (active != null && active.key.islandId().equals(island.getId())) active = null;
        plugin.getStorageService().deleteDimensionScores(island.getId());
    }

    public void onResetCompleted(Island island) {
        clearForReset(island);
        // The recount follows the clear, so the new score is built from scratch rather than from
        // values held before the reset.
        queueRecount(island);
    }

    public Map<IslandDimension, Long> scores(Island island) {
        EnumMap<IslandDimension, Long> result = new EnumMap<>(IslandDimension.class);
        if (island != null) result.putAll(scores.getOrDefault(island.getId(), new EnumMap<>(IslandDimension.class)));
        // Every dimension appears in the result, with 0 where no score exists, and the returned
        // map cannot be modified.
        for (IslandDimension dimension : IslandDimension.values()) result.putIfAbsent(dimension, 0L);
        return Map.copyOf(result);
    }

    private void start() {
        if (!enabled || task != null || !plugin.isEnabled()) return;
        // Calls tick on every server tick, starting after one tick; the task != null check keeps
        // to a single timer.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    private void restartTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (plugin.isEnabled()) start();
    }

    private void tick() {
        tickCounter++;
        if (!enabled) return;
        // A finished recount is completed and cleared in the same tick, so the next key is picked
        // up on the following tick.
        if (active == null) active = next();
        if (active != null) {
            // At most blocksPerTick blocks are examined per tick; a skipped unloaded column counts
            // as a whole column against that budget.
            active.process(blocksPerTick);
            if (active.finished) {
                complete(active);
                active = null;
            }
        }
        // At 20 ticks per second this saves dirty scores about every 5 seconds.
        if (tickCounter % 100L == 0L) flushDirty();
        // The counter reset starts the next interval; queueAll skips keys still waiting, so an
        // unfinished backlog is not doubled.
        if (periodicRecountEnabled && tickCounter >= recountIntervalTicks) {
            tickCounter = 0L;
            queueAll();
        }
    }

    private ActiveRecount next() {
        // Keys are discarded until one gives a usable recount: missing or unready islands and
        // unloaded worlds are dropped, and a dimension that is not generated is set straight to
        // zero.
        while (!pending.isEmpty()) {
            ScoreKey key = pending.poll();
            if (key == null) continue;
            // The key leaves queued as soon as it is polled, so the same key can be queued again
            // while its recount is running.
            queued.remove(key);
            Island island = plugin.getIslandManager().getIsland(key.islandId()).orElse(null);
            if (island == null || !island.isReady()) continue;
            var dimensionData = island.getDimensionData(key.dimension());
            if (dimensionData == null || !dimensionData.generated()) {
                setScore(key, 0L);
                continue;
            }
            World world = Bukkit.getWorld(dimensionData.worldName());
            if (world == null) continue;
            return new ActiveRecount(key, island, world);
        }
        return null;
    }

    private void complete(ActiveRecount recount) {
        // A failed recount keeps the previous score. An outdated recount keeps the live score and
        // is queued again. Only chunks this recount loaded itself are unloaded, and only if they
        // are still loaded.
        if (!recount.failed && !recount.stale) setScore(recount.key, recount.score);
        if (!recount.failed && recount.stale) queueRecount(recount.island, recount.key.dimension());
        if (recount.unloadChunksAfter) {
            for (long packed : recount.loadedByService) {
                // Reverses pack: the high 32 bits hold chunk X, and the int cast keeps the low 32
                // bits, sign included, as chunk Z.
                int chunkX = (int) (packed >> 32);
                int chunkZ = (int) packed;
                if (recount.world.isChunkLoaded(chunkX, chunkZ)) recount.world.unloadChunkRequest(chunkX, chunkZ);
            }
        }
    }

    private void setScore(ScoreKey key, long value) {
        scores.computeIfAbsent(key.islandId(), ignored -> new EnumMap<>(IslandDimension.class))
                .put(key.dimension(), Math.max(0L, value));
        // Unlike updateBlock, a recount result is saved at once instead of waiting for flushDirty.
        plugin.getStorageService().saveDimensionScore(key.islandId(), key.dimension(), Math.max(0L, value));
        var island = plugin.getIslandManager().getIsland(key.islandId()).orElse(null);
        if (island != null && plugin.getIslandProgressionService() != null) {
            // Milestones are rechecked after each stored recount result, including results of
            // zero.
            plugin.getIslandProgressionService()
                    .checkBlockScoreMilestones(island, totalScore(island));
        }
    }

    private void flushDirty() {
        if (dirty.isEmpty()) return;
        // Copying first and then removing only the copied keys means a key re-added during the
        // loop stays dirty for the next flush.
        Set<ScoreKey> snapshot = new HashSet<>(dirty);
        dirty.removeAll(snapshot);
        for (ScoreKey key : snapshot) {
            long score = scores.getOrDefault(key.islandId(), new EnumMap<>(IslandDimension.class))
                    .getOrDefault(key.dimension(), 0L);
            plugin.getStorageService().saveDimensionScore(key.islandId(), key.dimension(), score);
        }
    }

    private long scaledValue(Material material, IslandDimension dimension) {
        long base = value(material);
        double multiplier = dimensionMultipliers.getOrDefault(dimension, 1.0D);
        double scaled = base * multiplier;
        // Results at or above Long.MAX_VALUE are capped; otherwise the product is rounded, so
        // value 3 with multiplier 1.5 gives 4.5, stored as 5.
        if (scaled >= Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(0L, Math.round(scaled));
    }

    private YamlConfiguration config() { return plugin.getConfigService().get("block-values.yml"); }

    /*
     * Adds every block material missing from the config with the default value,
     * then writes the file once asynchronously, keeping a backup of the old file.
     */
    private void ensureAllBlockMaterials(YamlConfiguration config) {
        // Each missing material gets defaultValue, which reload reads just before calling this
        // method.
        if (!config.getBoolean("settings.generate_missing_blocks", true)) return;
        List<String> added = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material.isBlock() && !config.contains("values." + material.name())) {
                config.set("values." + material.name(), defaultValue);
                added.add(material.name());
            }
        }
        if (added.isEmpty()) return;

        File target = new File(plugin.getDataFolder(), "block-values.yml");
        File backupDirectory = new File(plugin.getDataFolder(), "backups/config");
        File backup = new File(backupDirectory,
                "block-values-before-material-update-" + System.currentTimeMillis() + ".yml");
        // The YAML text is built on the calling thread, so the async task only handles a finished
        // string.
        String serialized = config.saveToString();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File temporary = new File(target.getParentFile(), ".block-values.yml.tmp");
            try {
                Files.createDirectories(target.getParentFile().toPath());
                // An existing file is copied to a timestamped backup before it is replaced.
                if (target.isFile()) {
                    Files.createDirectories(backupDirectory.toPath());
                    Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Writing to a temporary file and then moving it keeps a half-written file from
                // replacing the real one.
                Files.writeString(temporary.toPath(), serialized);
                try {
                    Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {
                    // If the file system rejects an atomic move, a plain replacing move is tried
                    // instead.
                    Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                plugin.getLogger().info("block-values.yml atualizado em lote com "
                        + added.size() + " materiais ausentes. Todos receberam "
                        + defaultValue + " ponto(s).");
            } catch (Exception exception) {
                plugin.getLogger().log(Level.WARNING,
                        "Nao foi possivel atualizar block-values.yml.", exception);
                // On failure the temporary file is removed, while the in-memory config still holds
                // the added entries.
                if (temporary.isFile()) temporary.delete();
            }
        });
    }

    private static long safeAdd(long left, long right) {
        // A non-positive right side cannot overflow upward, and the result is floored at zero; a
        // positive sum is capped, so Long.MAX_VALUE - 1 plus 5 gives Long.MAX_VALUE.
        if (right <= 0L) return Math.max(0L, left + right);
        if (left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    /**
     * One island's score in one dimension; record equality lets it serve as a key in the queue,
     * the sets and the stale check.
     */
    private record ScoreKey(UUID islandId, IslandDimension dimension) {}

    /*
     * Each recount is resumable across ticks. A pending chunk never allows the
     * scanner to advance until its asynchronous load callback completes.
     */
    private final class ActiveRecount {
        private final ScoreKey key;
        private final Island island;
        private final World world;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final int minY;
        private final int maxY;
        private final boolean loadChunks;
        private final boolean unloadChunksAfter;
        /**
         * Chunks this recount asked to load, packed by pack, so complete unloads only those.
         */
        private final Set<Long> loadedByService = new HashSet<>();
        private final Set<Long> failedChunks = new HashSet<>();

        /**
         * Set while an async chunk load is outstanding; process does nothing until the callback
         * clears it.
         */
        private boolean awaitingChunk;
        /**
         * Scan cursor; y moves fastest, then z, then x, and the max bounds are included.
         */
        private int x;
        private int y;
        private int z;
        private long score;
        private boolean finished;
        private boolean failed;
        /**
         * Set by updateBlock when a live change hits this key mid-scan; complete then keeps the
         * live score and queues the key again.
         */
        private boolean stale;

        private ActiveRecount(ScoreKey key, Island island, World world) {
            this.key = key;
            this.island = island;
            this.world = world;
            this.minX = island.minBlockX();
            this.maxX = island.maxBlockX();
            this.minZ = island.minBlockZ();
            this.maxZ = island.maxBlockZ();
            // With full_world_height the whole world height is scanned; otherwise a window around
            // the generation center is used, so center 100 with the default offsets -64 and 192
            // gives 36 to 292, clamped to the world's limits.
            boolean fullHeight = config().getBoolean("settings.full_world_height", true);
            int centerY = plugin.getDimensionService()
                    .generationCenter(world, island, key.dimension()).getBlockY();
            this.minY = fullHeight ? world.getMinHeight()
                    : Math.max(world.getMinHeight(), centerY + config().getInt("settings.min_y_offset", -64));
            this.maxY = fullHeight ? world.getMaxHeight() - 1
                    : Math.min(world.getMaxHeight() - 1, centerY + config().getInt("settings.max_y_offset", 192));
            // Settings are captured here, so a reload during the scan does not change how this
            // recount treats chunks.
            this.loadChunks = loadChunksForManualRecount;
            this.unloadChunksAfter = BlockScoreService.this.unloadChunksAfter;
            this.x = minX;
            this.y = minY;
            this.z = minZ;
        }

        private void process(int budget) {
            if (awaitingChunk) return;
            int processed = 0;
            while (!finished && processed < budget) {
                // A shift by 4 gives chunk coordinates rounded down, so block -1 falls in chunk
                // -1.
                int chunkX = x >> 4;
                int chunkZ = z >> 4;
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    // With loading allowed, the scan pauses at this block and returns here on a
                    // later tick, once the chunk is loaded.
                    if (loadChunks && !failedChunks.contains(pack(chunkX, chunkZ))) {
                        awaitingChunk = true;
                        plugin.getChunkOperationService().load(world, chunkX, chunkZ, false)
                                .whenComplete((chunk, error) -> {
                                    awaitingChunk = false;
                                    // A failed load ends the recount as failed, so complete keeps
                                    // the old score.
                                    if (error == null) {
                                        loadedByService.add(pack(chunkX, chunkZ));
                                    } else {
                                        failedChunks.add(pack(chunkX, chunkZ));
                                        failed = true;
                                        finished = true;
                                        plugin.getLogger().log(Level.WARNING,
                                                "Falha ao carregar chunk assincronamente durante recontagem de blocos.",
                                                error);
                                    }
                                });
                        return;
                    }
                    // Without loading, an unloaded column adds nothing to the total.
                    skipColumn();
                    // skipColumn has already reset y to minY, so this charges a full column
                    // height, such as 384 blocks for a range of -64 to 319.
                    processed += Math.max(1, maxY - y + 1);
                    continue;
                }
                Block block = world.getBlockAt(x, y, z);
                // Each block adds its dimension-scaled value, capped the same way as live updates.
                score = BlockScoreService.safeAdd(score, scaledValue(block.getType(), key.dimension()));
                processed++;
                advance();
            }
        }

        private void skipColumn() {
            // Setting y past maxY makes advance move straight on to the next z.
            y = maxY + 1;
            advance();
        }

        private void advance() {
            y++;
            if (y <= maxY) return;
            y = minY;
            z++;
            if (z <= maxZ) return;
            z = minZ;
            x++;
            // finished is set only after the last column at maxX has been passed.
            if (x > maxX) finished = true;
        }

        private long pack(int chunkX, int chunkZ) {
            // Chunk X fills the high 32 bits; masking chunk Z keeps a negative Z from
            // sign-extending into them, so -1 and 2 pack to 0xFFFFFFFF00000002.
            return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
        }
    }
}
