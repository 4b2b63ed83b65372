/*
 * Loads configurable biome options from biomes.yml and repaints an island's area in one dimension
 * with the chosen biome, a bounded number of columns per tick. select checks permissions, charges
 * the player, saves the new biome id, then starts the paint; if painting fails, the failure
 * handler restores the old data, refunds and repaints the saved biome. Each paint is a repeating
 * BukkitRunnable that walks the island's chunks in order, loading unloaded chunks asynchronously
 * and stamping finished chunks with a marker so later runs can skip them. The tasks map holds at
 * most one task per island and dimension and rejects a second paint of the same pair. An island
 * operation begun for a paint is finished when the paint completes, fails or is cancelled.
 */
package br.com.bravotia.p_ilhas.biome;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.util.TextUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class BiomeService {
    private final P_Ilhas plugin;
    /**
     * Definitions keyed by lower-cased id in config order; reload rebuilds the map, so get and all
     * reflect only the latest load.
     */
    private final Map<String, BiomeDefinition> biomes = new LinkedHashMap<>();
    /**
     * Running paint tasks keyed by taskKey, at most one per island and dimension; a
     * ConcurrentHashMap since the chunk-load completion callback also reads it.
     */
    private final Map<String, BukkitTask> tasks = new ConcurrentHashMap<>();
    /**
     * Read from settings.enabled in biomes.yml (default true); when false, select refuses and
     * applySavedBiome does nothing.
     */
    private boolean enabled;

    public BiomeService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * The enabled flag is updated even when there is no biomes section, in which case the map is
     * left empty.
     */
    public void reload() {
        biomes.clear();
        ConfigurationSection config = plugin.getConfigService().get("biomes.yml");
        enabled = config.getBoolean("settings.enabled", true);
        ConfigurationSection section = config.getConfigurationSection("biomes");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            String path = "biomes." + id + ".";
            // An unknown material name gives null and falls back to GRASS_BLOCK when the record is
            // built.
            Material material = Material.matchMaterial(config.getString(path + "material", "GRASS_BLOCK"));
            Biome biome = parseBiome(config.getString(path + "biome", "PLAINS"));
            // An entry whose biome key is not in the registry is skipped entirely, with a warning.
            if (biome == null) {
                plugin.getLogger().warning("Biome invalido em config.yml/modules.biomes: " + path + "biome");
                continue;
            }
            Set<IslandDimension> dimensions = EnumSet.noneOf(IslandDimension.class);
            for (String raw : config.getStringList(path + "allowed_dimensions")) {
                IslandDimension dimension = IslandDimension.parse(raw, null);
                if (dimension != null) {
                    dimensions.add(dimension);
                }
            }
            // No parsable allowed_dimensions entry makes the biome overworld-only.
            if (dimensions.isEmpty()) {
                dimensions.add(IslandDimension.OVERWORLD);
            }
            double cost = config.getDouble(path + "cost", 0);
            // NaN, infinities and negatives become 0, which select treats as free.
            if (!Double.isFinite(cost) || cost < 0) {
                plugin.getLogger().warning("Custo invalido em config.yml/modules.biomes (" + path + "cost): " + cost + ". Usando 0.");
                cost = 0;
            }
            // The id is lower-cased both as map key and inside the record, so config keys
            // differing only in case collide and the later one wins.
            biomes.put(id.toLowerCase(Locale.ROOT), new BiomeDefinition(id.toLowerCase(Locale.ROOT), config.getString(path + "display_name", id), material == null ? Material.GRASS_BLOCK : material, biome, config.getString(path + "permission", ""), cost, dimensions, config.getStringList(path + "lore")));
        }
    }

    /**
     * Returns the live values view in config order, not a copy.
     */
    public Collection<BiomeDefinition> all() {
        return biomes.values();
    }

    /**
     * Case-insensitive lookup; a null id gives null.
     */
    public BiomeDefinition get(String id) {
        return id == null ? null : biomes.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Checks run in this order, and each failure sends its message and returns without side
     * effects: disabled, island permission, unknown id, wrong dimension, permission node, missing
     * world, paint already running.
     */
    public void select(Player player, Island island, IslandDimension dimension, String biomeId) {
        if (player == null || island == null || dimension == null) return;
        if (!enabled) {
            plugin.getLanguageService().send(player, "biome.disabled");
            return;
        }
        if (!plugin.getIslandManager().can(player, island, IslandPermission.CHANGE_SETTINGS)) {
            plugin.getLanguageService().send(player, "island.no_permission_island");
            return;
        }
        BiomeDefinition definition = get(biomeId);
        if (definition == null) {
            plugin.getLanguageService().send(player, "biome.invalid");
            return;
        }
        if (!definition.allowedDimensions().contains(dimension)) {
            plugin.getLanguageService().send(player, "biome.wrong_dimension");
            return;
        }
        // A blank permission needs no node; otherwise the player must hold the node or the island
        // must have the setting biome_unlocked_<id> set to true.
        if (!definition.permission().isBlank() && !player.hasPermission(definition.permission()) && !island.setting("biome_unlocked_" + definition.id(), false)) {
            plugin.getLanguageService().send(player, "biome.no_permission");
            return;
        }
        Location targetCenter = island.centerForDimension(dimension).toLocation();
        if (targetCenter == null || targetCenter.getWorld() == null) {
            plugin.getLanguageService().send(player, "dimension.invalid");
            return;
        }
        String taskKey = taskKey(island, dimension);
        if (tasks.containsKey(taskKey)) {
            plugin.getLanguageService().send(player, "biome.already_applying");
            return;
        }
        // From here the island operation is held; every exit below must release it, either
        // directly with finishOperation or through the paint task.
        if (!plugin.getIslandManager().beginOperation(player, island, "BIOME:" + dimension.name())) return;
        boolean economyEnabled = plugin.getConfigService().get("biomes.yml").getBoolean("economy.enabled", false);
        // Money is taken only when economy.enabled is set and the cost is positive, so a cost of 0
        // never touches the economy.
        boolean charged = economyEnabled && definition.cost() > 0;
        if (charged && !plugin.getEconomyService().withdraw(player, island, definition.cost())) {
            plugin.getIslandManager().finishOperation(island.getId());
            plugin.getLanguageService().send(player, "biome.not_enough_money", Map.of("cost", TextUtil.money(definition.cost())));
            return;
        }

        // The prior data is kept, possibly null when the dimension has no entry yet, so both the
        // save failure below and rollbackSelection can restore it.
        IslandDimensionData previousData = island.getDimensions().get(dimension);
        IslandDimensionData data = plugin.getDimensionService().ensureData(island, dimension);
        island.setDimensionData(data.withBiome(definition.id()));
        // The biome id is persisted before painting starts; if that save fails, the in-memory
        // change is undone, any charge is refunded and no paint runs.
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            if (previousData == null) {
                island.getDimensions().remove(dimension);
                island.markDirty();
            } else {
                island.setDimensionData(previousData);
            }
            if (charged && !plugin.getEconomyService().deposit(player, definition.cost())) {
                plugin.getLogger().severe("Falha ao estornar " + definition.cost() + " para " + player.getName() + " apos falha ao selecionar bioma.");
            }
            plugin.getIslandManager().finishOperation(island.getId());
            plugin.getLanguageService().send(player, "biome.transaction_failed");
            return;
        }
        plugin.getLanguageService().send(player, "biome.selected", Map.of("biome", definition.displayName()));
        // Failure restores the old biome and refunds; success counts one BIOME_CHANGE mission step
        // with the upper-cased id.
        Runnable failureHandler = () -> rollbackSelection(player, island, dimension, previousData, definition.cost(), charged);
        Runnable successHandler = () -> plugin.getMissionService().progress(player, island, MissionType.BIOME_CHANGE, definition.id().toUpperCase(Locale.ROOT), 1L);
        // trackOperation and operationAlreadyStarted are both true, so applyBiome reuses the
        // operation begun above and releases it when the task ends.
        applyBiome(player, island, dimension, definition, true, true, successHandler, failureHandler);
    }

    /**
     * Falls back to the dimension's default biome when the stored id is unknown. Runs without a
     * player and without operation tracking, so nothing is messaged and no operation is begun or
     * finished.
     */
    public void applySavedBiome(Island island, IslandDimension dimension) {
        if (!enabled || island == null) return;
        BiomeDefinition definition = get(island.getBiomeId(dimension));
        if (definition == null) definition = get(plugin.getDimensionService().defaultBiome(dimension));
        if (definition != null) {
            applyBiome(null, island, dimension, definition, false, false, null, null);
        }
    }

    /**
     * Begins its own island operation and releases it when the task ends; returns silently if
     * beginOperation refuses.
     */
    public void applyBiome(Player player, Island island, IslandDimension dimension, BiomeDefinition definition) {
        applyBiome(player, island, dimension, definition, true, false, null, null);
    }

    /**
     * Format '<islandId>:<DIMENSION>'; cancelTasks reads the text before the first ':' back as a
     * UUID.
     */
    private String taskKey(Island island, IslandDimension dimension) {
        return island.getId() + ":" + dimension.name();
    }

    /**
     * trackOperation asks for an operation lock and operationAlreadyStarted says the caller
     * already holds one; either makes the task release it at the end. Early exits run the failure
     * handler so a charged selection is rolled back.
     */
    private void applyBiome(Player player, Island island, IslandDimension dimension, BiomeDefinition definition, boolean trackOperation, boolean operationAlreadyStarted, Runnable successHandler, Runnable failureHandler) {
        String key = taskKey(island, dimension);
        if (tasks.containsKey(key)) {
            if (player != null) plugin.getLanguageService().send(player, "biome.already_applying");
            // A duplicate still rolls back the caller's selection, and releases the operation only
            // if the caller had begun it.
            runHandlerSafely(failureHandler, "rollback de bioma duplicado", island);
            if (operationAlreadyStarted) plugin.getIslandManager().finishOperation(island.getId());
            return;
        }
        if (trackOperation && !operationAlreadyStarted && !plugin.getIslandManager().beginOperation(player, island, "BIOME:" + dimension.name())) {
            return;
        }
        // applySavedBiome passes false and false, so nothing is released; select passes true and
        // true, and the public overload true and false, so both are released.
        boolean finishOperation = trackOperation || operationAlreadyStarted;
        Location center = island.centerForDimension(dimension).toLocation();
        if (center == null || center.getWorld() == null) {
            if (finishOperation) plugin.getIslandManager().finishOperation(island.getId());
            runHandlerSafely(failureHandler, "rollback de bioma sem mundo", island);
            if (player != null) plugin.getLanguageService().send(player, "dimension.invalid");
            return;
        }
        if (player != null) plugin.getLanguageService().send(player, "biome.applying");

        try {
            // The timer first fires after one tick and then every tick; the key is registered
            // right after scheduling.
            BukkitTask task = createApplyTask(key, player == null ? null : player.getUniqueId(), island, center.getWorld(), definition, finishOperation, successHandler, failureHandler)
                .runTaskTimer(plugin, 1L, 1L);
            tasks.put(key, task);
        } catch (RuntimeException exception) {
            runHandlerSafely(failureHandler, "rollback ao agendar aplicacao de bioma", island);
            if (finishOperation) plugin.getIslandManager().finishOperation(island.getId());
            plugin.getLogger().log(Level.SEVERE, "Falha ao agendar a aplicacao do bioma " + definition.id() + " na ilha " + island.getId(), exception);
            if (player != null && player.isOnline()) plugin.getLanguageService().send(player, "biome.apply_failed");
        }
    }

    /**
     * Releases the island operation parsed from each key; success and failure handlers are not
     * run, so the stored biome id stays as saved.
     */
    public void cancelTasks() {
        for (Map.Entry<String, BukkitTask> entry : tasks.entrySet()) {
            entry.getValue().cancel();
            int separator = entry.getKey().indexOf(':');
            if (separator > 0) {
                try {
                    plugin.getIslandManager().finishOperation(UUID.fromString(entry.getKey().substring(0, separator)));
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("Chave de tarefa de bioma invalida ao cancelar: " + entry.getKey());
                }
            }
        }
        tasks.clear();
    }

    private BukkitRunnable createApplyTask(String key, UUID playerId, Island island, World world, BiomeDefinition definition, boolean finishOperation, Runnable successHandler, Runnable failureHandler) {
        // Island bounds in block coordinates and the full build height; maxY is inclusive, hence
        // the minus one.
        int minX = island.minBlockX(), maxX = island.maxBlockX(), minZ = island.minBlockZ(), maxZ = island.maxBlockZ();
        int minY = world.getMinHeight(), maxY = world.getMaxHeight() - 1;
        // The main config's columns-per-tick wins, with settings.columns_per_tick from biomes.yml
        // (default 256) as fallback, and the result is floored at 16: a configured 8 becomes 16.
        int columnsPerTick = Math.max(16, plugin.getConfig().getInt("performance.biome-updates.columns-per-tick", plugin.getConfigService().get("biomes.yml").getInt("settings.columns_per_tick", 256)));
        boolean unloadChunks = plugin.getConfigService().get("biomes.yml").getBoolean("settings.unload_chunks_after", true);
        boolean refreshChunks = plugin.getConfigService().get("biomes.yml").getBoolean("settings.refresh_chunks_after_apply", true);
        boolean skipApplied = plugin.getConfig().getBoolean("performance.biome-updates.skip-already-applied", true);
        // Per-tick budget in nanoseconds: the millisecond setting (default 2, floored at 1) times
        // 1,000,000, so 2 ms gives 2,000,000 ns.
        long timeBudgetNanos = Math.max(1L, plugin.getConfig().getLong("performance.max-main-thread-time-ms", 2L)) * 1_000_000L;
        NamespacedKey appliedKey = new NamespacedKey(plugin, "biome_applied");
        // Marker combining island id, the world's dimension and biome id; a chunk carrying the
        // same value is skipped when skip-already-applied is on, while a different biome or island
        // repaints it.
        String appliedValue = island.getId() + ":" + plugin.getDimensionService().dimensionAt(world).name() + ":" + definition.id();
        return new BukkitRunnable() {
            // >> 4 floors to the chunk index even for negatives: block -100 gives chunk -7, block
            // 15 gives chunk 0.
            private int chunkX = minX >> 4;
            private int chunkZ = minZ >> 4;
            private final int maxChunkX = maxX >> 4;
            private final int maxChunkZ = maxZ >> 4;
            // Chunk being painted; null means the next chunk must be requested, or the walk is
            // over.
            private Chunk current;
            // Index 0..255 of the next column in current, filled row by row along z.
            private int column;
            // True while an asynchronous load is pending; run idles until the callback clears it.
            private boolean awaiting;
            // Whether current was loaded before this task touched it; only chunks the task loaded
            // itself are unloaded afterwards.
            private boolean currentWasLoaded;

            @Override
            public void run() {
                try {
                    // Checked every tick, so disabling the plugin or deleting the island mid-paint
                    // ends in fail and a rollback.
                    if (!plugin.isEnabled() || plugin.getIslandManager().getIsland(island.getId()).isEmpty()) {
                        fail(new IllegalStateException("A ilha deixou de existir durante a atualizacao."));
                        return;
                    }
                    if (awaiting) return;
                    if (current == null) {
                        if (chunkX > maxChunkX) {
                            finish();
                            return;
                        }
                        // Requesting and painting happen on separate ticks; a chunk set by
                        // requestChunk is painted on a later run.
                        requestChunk();
                        return;
                    }
                    int processed = 0;
                    long started = System.nanoTime();
                    // Stops at the column quota, the time budget or the chunk's end; the budget is
                    // only checked between columns, so one column can overrun it.
                    while (processed < columnsPerTick && System.nanoTime() - started < timeBudgetNanos && column < 256) {
                        // Example: column 37 gives localX 5 and localZ 2.
                        int localX = column & 15;
                        int localZ = column >> 4;
                        int x = (current.getX() << 4) + localX;
                        int z = (current.getZ() << 4) + localZ;
                        column++;
                        // Columns of edge chunks lying outside the island are skipped without
                        // counting toward the quota.
                        if (x < minX || x > maxX || z < minZ || z > maxZ) {
                            continue;
                        }
                        // Biomes are stored in 4-block cells, so every fourth Y is enough.
                        for (int y = minY; y <= maxY; y += 4) {
                            // Cells already holding the target biome are left untouched.
                            if (world.getBiome(x, y, z) != definition.biome()) {
                                world.setBiome(x, y, z, definition.biome());
                            }
                        }
                        processed++;
                    }
                    // A chunk may take several ticks; it is completed once all 256 columns have
                    // been visited.
                    if (column >= 256) completeChunk();
                } catch (RuntimeException exception) {
                    // Any runtime error in a tick aborts the whole paint.
                    fail(exception);
                }
            }

            private void requestChunk() {
                // A loaded chunk is taken in this tick; others go through the chunk operation
                // service and are picked up in its callback.
                currentWasLoaded = world.isChunkLoaded(chunkX, chunkZ);
                if (currentWasLoaded) {
                    Chunk loaded = world.getChunkAt(chunkX, chunkZ);
                    // An already stamped chunk only moves the cursor; the following chunk is
                    // requested next tick.
                    if (skipApplied && appliedValue.equals(loaded.getPersistentDataContainer().get(appliedKey, PersistentDataType.STRING))) {
                        advanceChunk();
                    } else {
                        current = loaded;
                        column = 0;
                    }
                    return;
                }
                awaiting = true;
                plugin.getChunkOperationService().load(world, chunkX, chunkZ, true).whenComplete((chunk, error) -> {
                    awaiting = false;
                    // fail or finish removes the key first, so a late callback must not revive the
                    // cursor.
                    if (!tasks.containsKey(key)) return;
                    if (error != null) {
                        // Checked errors are wrapped so fail can take them.
                        fail(error instanceof RuntimeException runtime ? runtime : new RuntimeException(error));
                        return;
                    }
                    if (skipApplied && appliedValue.equals(chunk.getPersistentDataContainer().get(appliedKey, PersistentDataType.STRING))) {
                        advanceChunk();
                    } else {
                        current = chunk;
                        column = 0;
                    }
                });
            }

            private void completeChunk() {
                // Stamped so a later run with the same marker can skip this chunk.
                current.getPersistentDataContainer().set(appliedKey, PersistentDataType.STRING, appliedValue);
                if (refreshChunks) world.refreshChunk(current.getX(), current.getZ());
                // Chunks the task did not load are left loaded for whoever loaded them.
                if (unloadChunks && !currentWasLoaded) world.unloadChunkRequest(current.getX(), current.getZ());
                current = null;
                advanceChunk();
            }

            // Walks z first, then x. Example with chunk x -7..-6 and z 0..1: (-7,0), (-7,1),
            // (-6,0), (-6,1); then chunkX becomes -5 and run calls finish.
            private void advanceChunk() {
                chunkZ++;
                if (chunkZ > maxChunkZ) {
                    chunkZ = minZ >> 4;
                    chunkX++;
                }
            }

            // The key is removed before the failure handler runs, so rollbackSelection's
            // applySavedBiome can start a new paint for the same key instead of being rejected as
            // a duplicate.
            private void fail(RuntimeException exception) {
                cancel();
                tasks.remove(key);
                // Unloads a half-painted chunk that this task loaded.
                if (current != null && unloadChunks && !currentWasLoaded) {
                    world.unloadChunkRequest(current.getX(), current.getZ());
                }
                plugin.getLogger().log(Level.SEVERE, "Falha ao aplicar o bioma " + definition.id() + " na ilha " + island.getId(), exception);
                runHandlerSafely(failureHandler, "rollback apos falha ao aplicar bioma", island);
                // The player is looked up again by UUID, as they may have gone offline during the
                // paint.
                Player player = playerId == null ? null : Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                    plugin.getLanguageService().send(player, "biome.apply_failed");
                }
                // Released last, after the rollback has run.
                if (finishOperation) {
                    plugin.getIslandManager().finishOperation(island.getId());
                }
            }

            // Same cleanup order as fail, with the success handler in place of the rollback.
            private void finish() {
                cancel();
                tasks.remove(key);
                runHandlerSafely(successHandler, "progresso apos aplicar bioma", island);
                Player player = playerId == null ? null : Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                    plugin.getLanguageService().send(player, "biome.applied");
                }
                if (finishOperation) {
                    plugin.getIslandManager().finishOperation(island.getId());
                }
            }
        };
    }

    /**
     * Restores the data captured before selection, saves it, repaints and refunds. If the critical
     * save fails, the island is locked, saved again and the method returns without repainting or
     * refunding.
     */
    private void rollbackSelection(Player player, Island island, IslandDimension dimension, IslandDimensionData previousData, double cost, boolean charged) {
        if (previousData == null) {
            island.getDimensions().remove(dimension);
            island.markDirty();
        } else {
            island.setDimensionData(previousData);
        }
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            island.setLocked(true);
            plugin.getIslandManager().saveIsland(island, true);
            plugin.getLogger().severe("Falha ao restaurar o bioma anterior da ilha " + island.getId() + ". A ilha foi bloqueada para evitar estado inconsistente.");
            return;
        }
        // Repaints the restored biome id, or the dimension default when the entry was removed, as
        // a new untracked task.
        applySavedBiome(island, dimension);
        if (charged && !plugin.getEconomyService().deposit(player, cost)) {
            plugin.getLogger().severe("Falha ao estornar " + cost + " para " + player.getName() + " apos falha na aplicacao do bioma.");
        }
    }

    /**
     * Handler errors are logged and swallowed so the caller's cleanup after it, such as
     * finishOperation, still runs.
     */
    private void runHandlerSafely(Runnable handler, String context, Island island) {
        if (handler == null) return;
        try {
            handler.run();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha durante " + context + " na ilha " + island.getId(), exception);
        }
    }

    /**
     * Looks the parsed key up in the biome registry; an unknown key gives null, which reload
     * reports and skips.
     */
    @SuppressWarnings("deprecation")
    private Biome parseBiome(String raw) {
        NamespacedKey key = parseBiomeKey(raw);
        return key == null ? null : RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).get(key);
    }

    /**
     * Trims and lower-cases first, so 'PLAINS' becomes minecraft:plains, since fromString uses the
     * minecraft namespace when none is given. Null, blank or unparsable text gives null.
     */
    private NamespacedKey parseBiomeKey(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return NamespacedKey.fromString(raw.trim().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
