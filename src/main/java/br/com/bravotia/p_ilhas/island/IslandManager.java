/*
 * Keeps the in-memory registry of islands and runs their lifecycle: creating an island on a grid
 * slot, deleting it, resetting it across dimensions, and handling members, invites, ownership
 * transfer, warps and visits. Islands are stored by id, with two lookup maps (member UUID to
 * island id, chunk to island id) that load, creation, removal and membership changes keep in step;
 * two block indexes record placed and generated blocks per island. Destructive work follows a
 * fixed order: beginOperation takes the operation lock and opens a journal entry, a transient
 * status is saved, players are moved out, areas are cleared tick by tick, schematics are pasted,
 * and finishOperation closes the journal and releases the lock. Storage futures complete off the
 * main thread, so their callbacks hop back with runTask before touching the world or the maps, and
 * failures during a reset lock the island rather than leave it half rebuilt.
 */
package br.com.bravotia.p_ilhas.island;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.event.IslandCreateEvent;
import br.com.bravotia.p_ilhas.event.IslandDeleteEvent;
import br.com.bravotia.p_ilhas.event.IslandResetEvent;
import br.com.bravotia.p_ilhas.event.NeighborVisitEvent;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.operation.IslandOperationManager;
import br.com.bravotia.p_ilhas.schematic.SchematicType;
import br.com.bravotia.p_ilhas.storage.CompactBlockIndex;
import br.com.bravotia.p_ilhas.util.BlockKey;
import br.com.bravotia.p_ilhas.util.ChunkKey;
import br.com.bravotia.p_ilhas.util.LocationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class IslandManager {

    /**
     * Owning plugin, through which every service used here (storage, language, border, journal,
     * schematics and the rest) is reached.
     */
    private final P_Ilhas plugin;
    /**
     * Primary registry keyed by island id. The other maps hold island ids that are resolved
     * through this one, so once an island is removed here those lookups come back empty.
     */
    private final Map<UUID, Island> islands = new ConcurrentHashMap<>();
    /**
     * Member UUID to island id, one entry per player, so a player resolves to at most one island.
     * Methods that change it restore the previous value when the following save fails.
     */
    private final Map<UUID, UUID> islandByPlayer = new ConcurrentHashMap<>();
    /**
     * Chunk key to island id, filled by indexIsland for each world the island has dimension data
     * in. Each chunk keeps a single island id, which is why getIslandAt also checks neighbouring
     * chunks and confirms every hit with contains.
     */
    private final Map<ChunkKey, UUID> islandByChunk = new ConcurrentHashMap<>();
    /**
     * Invited player UUID to the island id of the invite. A player holds at most one pending
     * invite, and a newer put replaces the older one.
     */
    private final Map<UUID, UUID> invites = new ConcurrentHashMap<>();
    /**
     * Expiry in epoch milliseconds for each entry in invites. An invite counts only while both
     * maps have an entry and this time is still in the future.
     */
    private final Map<UUID, Long> inviteExpiry = new ConcurrentHashMap<>();
    /**
     * Current owner UUID to the member picked by prepareTransfer. The entry is taken by
     * confirmTransfer or dropped by a 600-tick (30 second) timer.
     */
    private final Map<UUID, UUID> pendingTransfers = new ConcurrentHashMap<>();

    /**
     * Block position to owning island for blocks players placed. load replaces the whole index, so
     * the field is not final, and each change made here is also queued to storage.
     */
    private CompactBlockIndex placedBlockIndex = new CompactBlockIndex();
    /**
     * Block position to owning island for generated blocks, kept the same way as the placed index
     * and also replaced by load.
     */
    private CompactBlockIndex generatedBlockIndex = new CompactBlockIndex();
    /**
     * Running clear task per island. There is at most one, because clearIslandArea cancels any
     * earlier task for the island before it schedules a new one.
     */
    private final Map<UUID, BukkitTask> clearTasks = new ConcurrentHashMap<>();

    /**
     * Players whose island creation is in flight. The add in createIsland rejects a second
     * concurrent request, and each return path afterwards removes the entry again.
     */
    private final Set<UUID> creatingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Players who asked once to delete and may confirm by repeating the command within the next
     * 600 ticks (30 seconds).
     */
    private final Set<UUID> deleteConfirm = ConcurrentHashMap.newKeySet();
    /**
     * Same 30-second confirmation window as deleteConfirm, used for resets.
     */
    private final Set<UUID> resetConfirm = ConcurrentHashMap.newKeySet();

    public IslandManager(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers every stored island, rebuilds the player and chunk indexes, registers the borders,
     * and only then loads both block indexes, so the storage, border and dimension services must
     * already exist when this runs.
     */
    public void load() {
        for (Island island : plugin.getStorageService().loadIslands()) {
            // An island stored in a status that isTransient reports as in progress was cut off in
            // the middle of an operation. It is locked and the lock is saved before the island is
            // registered, so it cannot be used half built.
            if (island.getStatus().isTransient()) {
                IslandStatus interruptedStatus = island.getStatus();
                island.setLocked(true);
                island.setStatus(IslandStatus.LOCKED);
                // A failed save throws and aborts the whole load rather than register an island
                // whose lock exists only in memory.
                if (!plugin.getStorageService().saveIslandSync(island)) {
                    throw new IllegalStateException(
                            "Nao foi possivel proteger a ilha interrompida " + island.getId()
                    );
                }
                plugin.getLogger().warning(
                        "A ilha " + island.getId() + " estava em " + interruptedStatus
                                + " durante a inicializacao e foi bloqueada para revisao administrativa."
                );
            }
            this.islands.put(island.getId(), island);
            // Every UUID in the members map, including the owner when the owner is listed there,
            // is mapped back to this island.
            island.getMembers().keySet().forEach(uuid -> this.islandByPlayer.put(uuid, island.getId()));
            indexIsland(island);
            this.plugin.getBorderService().registerIslandBorder(island);
        }
        // The block indexes are replaced after the islands loop. Until then the empty indexes
        // created with the fields are in place.
        this.placedBlockIndex = this.plugin.getStorageService().loadPlacedBlockIndex();
        this.generatedBlockIndex = this.plugin.getStorageService().loadGeneratedBlockIndex();
        this.plugin.getLogger().info("Indices compactos carregados: " +
                this.placedBlockIndex.size() + " blocos colocados em " + this.placedBlockIndex.chunkCount() + " chunks; " +
                this.generatedBlockIndex.size() + " blocos gerados em " + this.generatedBlockIndex.chunkCount() + " chunks.");
    }

    /**
     * Returns the live values view of the concurrent map rather than a copy, so later additions
     * and removals show through.
     */
    public Collection<Island> getIslands() { return this.islands.values(); }
    public Optional<Island> getIsland(UUID id) { return Optional.ofNullable(this.islands.get(id)); }
    /**
     * Two-step lookup from player to id and then from id to island. An id whose island is no
     * longer registered yields empty.
     */
    public Optional<Island> getIslandByPlayer(UUID player) { return Optional.ofNullable(this.islandByPlayer.get(player)).map(this.islands::get); }
    public boolean hasIsland(UUID player) { return this.islandByPlayer.containsKey(player); }

    /**
     * Returns empty for a null location or a world that isn't an island world. It tries the index
     * entry of the location's own chunk first and then the eight surrounding chunks. The checked
     * set stops the same island id being tested twice, for example when one island covers both the
     * origin and a neighbouring chunk. Each candidate must pass contains, so a chunk entry alone
     * never decides the answer.
     */
    public Optional<Island> getIslandAt(Location location) {
        if (location == null || location.getWorld() == null || !isIslandWorld(location)) return Optional.empty();
        Set<UUID> checked = new HashSet<>();
        ChunkKey origin = ChunkKey.of(location);
        Island island = islandAt(origin, location, checked);
        if (island != null) return Optional.of(island);
        // Neighbours are visited with x from -1 to 1 and, inside that, z from -1 to 1. The first
        // island whose contains accepts the location is returned.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) {
            if (cx == 0 && cz == 0) continue;
            island = islandAt(new ChunkKey(origin.world(), origin.x() + cx, origin.z() + cz), location, checked);
            if (island != null) return Optional.of(island);
        }
        return Optional.empty();
    }

    public void createIsland(Player player, String schematicId) {
        createIsland(player, schematicId, false);
    }

    /**
     * Runs the synchronous checks first: the action guard, an existing island, the creation flag,
     * the world, the schematic and its permission. It then asks storage for the next grid index
     * asynchronously and continues on the main thread. Each return after the creatingPlayers add
     * removes the player again, so the flag is not left set.
     */
    public void createIsland(Player player, String schematicId, boolean bypassSchematicPermission) {
        if (player == null) return;
        if (!this.plugin.getActionGuardService().allowDestructive(player, "CREATE")) return;
        if (hasIsland(player.getUniqueId())) { this.plugin.getLanguageService().send(player, "island.already_has_island"); return; }
        // Set.add returns false when the player is already creating, which rejects the second
        // request without touching the first one.
        if (!this.creatingPlayers.add(player.getUniqueId())) { this.plugin.getLanguageService().send(player, "island.already_creating"); return; }

        String worldName = this.plugin.getDimensionService().worldName(IslandDimension.OVERWORLD);
        World world = Bukkit.getWorld(worldName);
        if (world == null) { this.creatingPlayers.remove(player.getUniqueId()); this.plugin.getLanguageService().send(player, "island.world_missing"); return; }

        // A null or blank id picks the default schematic. A named id that doesn't resolve, or one
        // whose dimension isn't the overworld, is reported as schematic.not_found.
        SchematicType type = (schematicId == null || schematicId.isBlank()) ? this.plugin.getSchematicService().getDefault() : this.plugin.getSchematicService().get(schematicId);
        if (type == null) { this.creatingPlayers.remove(player.getUniqueId()); this.plugin.getLanguageService().send(player, "schematic.not_found"); return; }
        if (type.dimension() != IslandDimension.OVERWORLD) { this.creatingPlayers.remove(player.getUniqueId()); this.plugin.getLanguageService().send(player, "schematic.not_found"); return; }
        // bypassSchematicPermission skips this check, and a null or blank permission lets anyone
        // use the schematic.
        if (!bypassSchematicPermission && type.permission() != null && !type.permission().isBlank() && !player.hasPermission(type.permission())) { this.creatingPlayers.remove(player.getUniqueId()); this.plugin.getLanguageService().send(player, "schematic.no_permission"); return; }

        // The completion may run on a storage thread, so runTask moves the rest back to the main
        // thread. An error, a null index or a plugin disabled in the meantime all abort with a
        // storage error.
        this.plugin.getStorageService().nextGridIndexAsync().whenComplete((index, error) -> Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (error != null || index == null || !this.plugin.isEnabled()) {
                this.creatingPlayers.remove(player.getUniqueId());
                if (player.isOnline()) this.plugin.getLanguageService().send(player, "island.storage_error");
                return;
            }
            continueCreateIsland(player, worldName, world, type, index);
        }));
    }

    /**
     * Second half of creation, on the main thread. It re-checks the player after the async wait,
     * places the island on the grid, takes the operation lock and opens the journal, then pastes.
     * The island is added to the maps only in finishCreatedIsland, after the save succeeds.
     */
    private void continueCreateIsland(Player player, String worldName, World world, SchematicType type, long index) {
        // While storage was working the player may have gone offline or gained an island through
        // an invite.
        if (!player.isOnline() || hasIsland(player.getUniqueId())) { this.creatingPlayers.remove(player.getUniqueId()); return; }
        final int distance;
        try {
            // safeGridDistance throws when the spacing would exceed its limit, and that is
            // reported to the player as a storage error.
            distance = safeGridDistance();
        } catch (IllegalStateException error) {
            this.creatingPlayers.remove(player.getUniqueId());
            this.plugin.getLogger().log(Level.SEVERE, "Configuracao de grade de ilhas invalida.", error);
            this.plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        // Grid slots fill row by row. With rowSize 1000 and distance 1000, index 2503 gives x =
        // (2503 % 1000) * 1000 = 503000 and z = (2503 / 1000) * 1000 = 2000.
        int rowSize = Math.max(1, this.plugin.getConfig().getInt("island.grid_row_size", 1000));
        long xLong = (index % rowSize) * distance;
        long zLong = (index / rowSize) * distance;
        // The products are computed in long so they cannot wrap. A coordinate that would leave
        // less than one grid distance below Integer.MAX_VALUE stops creation before the cast to
        // int.
        if (xLong > Integer.MAX_VALUE - distance || zLong > Integer.MAX_VALUE - distance) {
            this.creatingPlayers.remove(player.getUniqueId());
            this.plugin.getLogger().severe("A grade de ilhas atingiu o limite seguro de coordenadas no indice " + index + ".");
            this.plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        int x = (int) xLong;
        int z = (int) zLong;
        int y = this.plugin.getConfig().getInt("island.spawn_y", 100);
        // The centre is placed in the middle of its block (+0.5) at the configured spawn Y, and
        // home is the schematic's spawn offset from that centre.
        Location center = new Location(world, x + 0.5, y, z + 0.5, 0, 0);
        Location home = center.clone().add(type.spawnOffsetX(), type.spawnOffsetY(), type.spawnOffsetZ());
        int border = this.plugin.getConfig().getInt("island.default_border_size", 50);
        // The island name and the owner name both start as the player's name, and the grid index
        // is stored with the island.
        Island island = new Island(UUID.randomUUID(), player.getUniqueId(), player.getName(), player.getName(), worldName, LocationData.from(center), LocationData.from(home), border, index);
        this.plugin.getIslandSettingsService().applyDefaultSettings(island);
        island.setSchematicId(type.id());
        // These five upgrades start at level 1 on a new island.
        island.setUpgradeLevel("members", 1); island.setUpgradeLevel("border", 1); island.setUpgradeLevel("generator", 1); island.setUpgradeLevel("hoppers", 1); island.setUpgradeLevel("spawners", 1);
        // CREATING is set while the island is still absent from every map, and it stays out of
        // them until it has been pasted and saved.
        island.setStatus(IslandStatus.CREATING);
        // Takes the operation lock for the new id; an empty result means the lock could not be
        // taken and creation stops.
        if (this.plugin.getIslandOperationManager().begin(island.getId(), player.getUniqueId(), "CREATE").isEmpty()) {
            this.creatingPlayers.remove(player.getUniqueId());
            this.plugin.getLanguageService().send(player, "island.operation_in_progress");
            return;
        }
        // If the journal cannot open an entry, the lock just taken is released with finish(false)
        // before leaving.
        if (this.plugin.getOperationJournalService().begin(island, player, "CREATE", "PASTING", "schematic=" + type.id()) == null) {
            this.plugin.getIslandOperationManager().finish(island.getId(), false);
            this.creatingPlayers.remove(player.getUniqueId());
            this.plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }

        // The first callback runs after a successful paste or fallback and the second when both
        // fail. On the failure path nothing was registered, so only the journal, the lock and the
        // creation flag are cleaned up.
        this.plugin.getSchematicService().pasteOrFallback(player, type.id(), center, () -> {
            this.plugin.getOperationJournalService().phase(island, "PERSISTING", "Persistindo nova ilha.");
            island.setHome(LocationData.from(home));
            island.setDimensionData(new IslandDimensionData(IslandDimension.OVERWORLD, worldName, LocationData.from(home), this.plugin.getDimensionService().defaultBiome(IslandDimension.OVERWORLD), type.id(), true, true, island.getCreatedAt(), System.currentTimeMillis()));
            // READY is set before the save, so the record that reaches storage is already usable.
            island.setStatus(IslandStatus.READY);
            // The save result is handled on the main thread. If it fails, the island never enters
            // the maps: the journal is failed, the lock released, and the pasted area cleared with
            // chunk loading forced.
            saveIslandAsync(island).whenComplete((ignored, error) -> Bukkit.getScheduler().runTask(this.plugin, () -> {
                if (error != null || !this.plugin.isEnabled()) {
                    this.plugin.getLogger().log(Level.SEVERE, "A ilha " + island.getId()
                            + " foi colada, mas nao pode ser persistida. A area sera limpa.", error);
                    if (player.isOnline()) this.plugin.getLanguageService().send(player, "island.storage_error");
                    this.plugin.getOperationJournalService().fail(island, "PERSISTING", "Falha ao persistir ilha criada; area sera limpa.");
                    this.plugin.getIslandOperationManager().finish(island.getId(), false);
                    // The creation flag is dropped only in the clear callback, so the same player
                    // cannot start another creation until the wipe has finished.
                    clearIslandArea(island, () -> this.creatingPlayers.remove(player.getUniqueId()), true);
                    return;
                }
                finishCreatedIsland(player, island, home);
            }));
        }, () -> {
            this.plugin.getOperationJournalService().fail(island, "PASTING", "Falha ao colar schematic e fallback indisponivel.");
            this.plugin.getIslandOperationManager().finish(island.getId(), false);
            this.creatingPlayers.remove(player.getUniqueId());
        });
    }

    /**
     * Registers a persisted new island in every index and then sets up the player. The journal is
     * completed, the operation lock released and the creation flag dropped last.
     */
    private void finishCreatedIsland(Player player, Island island, Location home) {
        this.islands.put(island.getId(), island);
        this.islandByPlayer.put(player.getUniqueId(), island.getId());
        indexIsland(island);
        // Cached neighbour data is invalidated because the set of islands has changed.
        if (this.plugin.getNeighborService() != null) this.plugin.getNeighborService().invalidateAll();
        this.plugin.getBorderService().registerIslandBorder(island);
        this.plugin.getIslandLimitService().queueRecount(island);
        // The teleport, border, enter state, welcome sound and create event apply only when the
        // player is still online; the island stays registered either way.
        if (player.isOnline()) {
            player.teleport(home);
            this.plugin.getBorderService().applyBorder(player, island);
            this.plugin.getIslandEnterExitService().updateCurrentIsland(player, island);
            this.plugin.getSoundService().sendCreationWelcome(player);
            Bukkit.getPluginManager().callEvent(new IslandCreateEvent(player, island));
        }
        this.plugin.getBorderService().rebuildVisualBorder(island);
        // Applying the saved biome on creation is controlled by settings.apply_on_create in
        // biomes.yml, which defaults to true.
        if (this.plugin.getConfigService().get("biomes.yml").getBoolean("settings.apply_on_create", true)) this.plugin.getBiomeService().applySavedBiome(island, IslandDimension.OVERWORLD);
        this.plugin.getCacheService().invalidateAll();
        this.plugin.getOperationJournalService().complete(island, "Ilha criada e persistida.");
        this.plugin.getIslandOperationManager().finish(island.getId(), true);
        this.creatingPlayers.remove(player.getUniqueId());
    }

    /**
     * Owner-only deletion with a two-step confirmation. A first call without confirmed only arms
     * deleteConfirm and sends the prompt; a second call inside the window, or a call with
     * confirmed true, goes ahead.
     */
    public void deleteIsland(Player player, boolean confirmed) {
        if (!this.plugin.getActionGuardService().allowDestructive(player, "DELETE")) return;
        Optional<Island> optional = getIslandByPlayer(player.getUniqueId());
        if (optional.isEmpty()) { this.plugin.getLanguageService().send(player, "island.no_island"); return; }
        Island island = optional.get();
        if (!island.getOwner().equals(player.getUniqueId())) { this.plugin.getLanguageService().send(player, "island.not_owner"); return; }
        // Blocking market orders prevent the deletion.
        if (this.plugin.getMarketService() != null && this.plugin.getMarketService().hasBlockingOrders(island)) { this.plugin.getLanguageService().send(player, "market.protection.delete_blocked"); return; }
        // 20L * 30L is 600 ticks, 30 seconds at 20 ticks per second. The entry isn't removed when
        // the deletion goes ahead, so only this task clears it.
        if (!confirmed && !this.deleteConfirm.contains(player.getUniqueId())) { this.deleteConfirm.add(player.getUniqueId()); Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.deleteConfirm.remove(player.getUniqueId()), 20L * 30L); this.plugin.getLanguageService().send(player, "island.confirm_delete"); return; }
        // beginOperation locks the island and opens a journal entry. Both removal callbacks
        // release them through finishIslandOperation.
        if (!beginOperation(player, island, "DELETE")) return;
        this.plugin.getOperationJournalService().phase(island, "EVACUATING", "Removendo jogadores antes da exclusao.");
        // Visitors are ejected and the owner is sent to the reset spawn before any data is
        // removed; removeIsland ejects visitors a second time.
        ejectVisitors(island);
        this.plugin.getBorderService().removeBorder(player);
        // When no world outside the island worlds is loaded, the spawn is null and the owner stays
        // where they are.
        Location safeSpawn = getConfiguredResetSpawn();
        if (safeSpawn != null) player.teleport(safeSpawn);
        this.plugin.getOperationJournalService().phase(island, "DELETING", "Removendo dados e blocos da ilha.");
        removeIsland(island, true, () -> {
            this.plugin.getOperationJournalService().complete(island, "Ilha removida.");
            finishIslandOperation(island.getId());
            if (player.isOnline()) this.plugin.getLanguageService().send(player, "island.deleted");
        }, () -> {
            this.plugin.getOperationJournalService().fail(island, "DELETING", "Falha na exclusao ou limpeza da ilha.");
            finishIslandOperation(island.getId());
            if (player.isOnline()) this.plugin.getLanguageService().send(player, "island.storage_error");
        });
    }

    /**
     * Player-facing reset with the same owner check, market check and 30-second confirmation as
     * delete. It then calls the full reset with adminReset false.
     */
    public void resetIsland(Player player, boolean confirmed, String schematicId) {
        if (!this.plugin.getActionGuardService().allowDestructive(player, "RESET")) return;
        Optional<Island> optional = getIslandByPlayer(player.getUniqueId());
        if (optional.isEmpty()) { this.plugin.getLanguageService().send(player, "island.no_island"); return; }
        Island island = optional.get();
        if (!island.getOwner().equals(player.getUniqueId())) { this.plugin.getLanguageService().send(player, "island.not_owner"); return; }
        if (this.plugin.getMarketService() != null && this.plugin.getMarketService().hasBlockingOrders(island)) { this.plugin.getLanguageService().send(player, "market.protection.reset_blocked"); return; }
        if (!confirmed && !this.resetConfirm.contains(player.getUniqueId())) { this.resetConfirm.add(player.getUniqueId()); Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.resetConfirm.remove(player.getUniqueId()), 20L * 30L); this.plugin.getLanguageService().send(player, "island.confirm_reset"); return; }
        resetIsland(player, island, schematicId, false);
    }

    /**
     * Runs a reset in stages, each reported to the journal: limits and schematic, lock, persist
     * RESETTING, clear coops, evacuate players, clear configured player data, remove End dragons,
     * clear every dimension being reset, then paste them one by one and finalize. Once the lock is
     * taken, a clear or paste failure ends by locking the island and releasing the operation.
     */
    public void resetIsland(Player player, Island island, String schematicId, boolean adminReset) {
        if (this.plugin.getMarketService() != null && this.plugin.getMarketService().hasBlockingOrders(island)) {
            if (player != null) this.plugin.getLanguageService().send(player, "market.protection.reset_admin_blocked");
            return;
        }
        // canReset applies the reset limit and cooldown, and admin resets skip both.
        if (!canReset(player, island, adminReset)) return;
        Location center = island.getCenter().toLocation();
        if (center == null) return;
        // With no id, the island's recorded schematic is reused, falling back to the default when
        // that id no longer resolves. A named id must resolve on its own.
        SchematicType type = (schematicId == null || schematicId.isBlank()) ? Optional.ofNullable(this.plugin.getSchematicService().get(island.getSchematicId())).orElse(this.plugin.getSchematicService().getDefault()) : this.plugin.getSchematicService().get(schematicId);
        if (type == null || type.dimension() != IslandDimension.OVERWORLD) { this.plugin.getLanguageService().send(player, "schematic.not_found"); return; }
        // As at creation, a named schematic needs its permission unless an admin resets.
        if (!adminReset && schematicId != null && !schematicId.isBlank() && type.permission() != null && !type.permission().isBlank() && !player.hasPermission(type.permission())) { this.plugin.getLanguageService().send(player, "schematic.no_permission"); return; }
        if (!beginOperation(player, island, "RESET")) return;
        String finalSchematic = type.id();
        List<IslandDimension> dimensions = dimensionsToReset(island);
        // Dimension data is copied before anything is cleared, so pasting can reuse each
        // dimension's earlier schematic, biome, unlock state and createdAt.
        Map<IslandDimension, IslandDimensionData> previousDimensions = new EnumMap<>(IslandDimension.class);
        for (IslandDimension dimension : dimensions) {
            IslandDimensionData data = island.getDimensionData(dimension);
            if (data != null) previousDimensions.put(dimension, data);
        }
        island.setStatus(IslandStatus.RESETTING);
        // This settings key is removed on every reset before the status is saved.
        island.getSettings().remove("system_end_schematic_repaired");
        this.plugin.getOperationJournalService().phase(island, "MARKING", "Marcando ilha como RESETTING.");
        // RESETTING must be on disk before anything destructive happens. If that save fails, the
        // status goes back to READY in memory and the reset stops with nothing cleared.
        if (!saveIslandCritical(island)) {
            island.setStatus(IslandStatus.READY);
            this.plugin.getOperationJournalService().fail(island, "MARKING", "Falha ao persistir estado RESETTING.");
            finishIslandOperation(island.getId());
            this.plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }

        // Coop grants are removed before the island is reset.
        this.plugin.getCoopService().clearCoops(island);
        this.plugin.getOperationJournalService().phase(island, "EVACUATING", "Retirando jogadores de todas as dimensoes antes do reset.");
        evacuateForReset(player, island, adminReset);
        clearConfiguredResetPlayerData(player, island, adminReset);
        // Dragons are handled here before clearing; the clear task's sweep also removes non-player
        // entities, but only within each cleared box.
        removeResetEndDragons(island);
        this.plugin.getOperationJournalService().phase(island, "CLEARING", "Limpando dimensoes: " + dimensions);
        // A copy is passed because clearIslandAreas consumes its list with removeFirst, while the
        // original list is still needed for the pasting stage.
        clearIslandAreas(island, new ArrayList<>(dimensions), () -> {
            this.plugin.getOperationJournalService().phase(island, "PASTING", "Recriando dimensoes: " + dimensions);
            pasteResetDimensions(player, island, dimensions, previousDimensions, 0, finalSchematic, type, adminReset);
        }, () -> handleResetClearFailure(player, island));
    }

    /**
     * The overworld is always first. Nether and then End are added when the reset config allows
     * all dimensions and that dimension is enabled; with recreate_all_enabled_dimensions false,
     * only dimensions the island generated or unlocked are added. Example: Nether enabled with
     * generated data, End enabled with no data, option false gives [OVERWORLD, NETHER].
     */
    private List<IslandDimension> dimensionsToReset(Island island) {
        List<IslandDimension> dimensions = new ArrayList<>();
        dimensions.add(IslandDimension.OVERWORLD);
        if (!resetAllDimensionsByDefault()) return dimensions;
        boolean allEnabled = this.plugin.getConfig().getBoolean("reset.recreate_all_enabled_dimensions", true);
        for (IslandDimension dimension : List.of(IslandDimension.NETHER, IslandDimension.END)) {
            if (!this.plugin.getDimensionService().isEnabled(dimension)) continue;
            IslandDimensionData data = island.getDimensionData(dimension);
            if (!allEnabled && (data == null || (!data.generated() && !data.unlocked()))) continue;
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /**
     * Recursive chain: pastes dimensions[index], and its success callback calls this method with
     * index + 1, so dimensions are pasted strictly in list order, one at a time. When index passes
     * the end, finalizeResetData runs. Any failure stops the chain and locks the island through
     * handleResetPasteFailure.
     */
    private void pasteResetDimensions(Player player, Island island, List<IslandDimension> dimensions, Map<IslandDimension, IslandDimensionData> previousDimensions, int index, String overworldSchematic, SchematicType overworldType, boolean adminReset) {
        if (index >= dimensions.size()) {
            finalizeResetData(player, island, adminReset);
            return;
        }
        IslandDimension dimension = dimensions.get(index);
        World world = this.plugin.getDimensionService().ensureWorld(dimension);
        if (world == null) {
            handleResetPasteFailure(player, island, dimension, "Mundo indisponivel durante recriacao.");
            return;
        }
        IslandDimensionData previous = previousDimensions.get(dimension);
        String schematicId; SchematicType schematicType;
        // The overworld uses the schematic chosen for the reset. Another dimension reuses its
        // earlier schematic only when the default-dimension-schematics option is not in effect;
        // otherwise it gets the dimension's default.
        if (dimension == IslandDimension.OVERWORLD) { schematicId = overworldSchematic; schematicType = overworldType; }
        else {
            boolean defaultSchematic = fullResetEnabled() && fullResetOption("use_default_dimension_schematics", true);
            schematicId = !defaultSchematic && previous != null && previous.schematicId() != null && !previous.schematicId().isBlank()
                    ? previous.schematicId() : this.plugin.getDimensionService().defaultSchematic(dimension);
            schematicType = this.plugin.getSchematicService().get(schematicId);
            // An unknown id falls back to the schematic service's default for that dimension. If
            // there is none, the paste fails and the island is locked.
            if (schematicType == null) {
                schematicType = this.plugin.getSchematicService().getDefaultFor(dimension);
                if (schematicType != null) schematicId = schematicType.id();
            }
        }
        if (schematicType == null) {
            handleResetPasteFailure(player, island, dimension, "Schematic da dimensao nao encontrada.");
            return;
        }
        Location dimensionCenter = this.plugin.getDimensionService().generationCenter(world, island, dimension);
        if (dimensionCenter == null) {
            handleResetPasteFailure(player, island, dimension, "Centro de geração inválido.");
            return;
        }
        String finalDimensionSchematic = schematicId;
        SchematicType finalDimensionType = schematicType;
        // Only the overworld paste passes true for applyStarterKit.
        boolean applyStarterKit = dimension == IslandDimension.OVERWORLD;
        this.plugin.getSchematicService().pasteOrFallback(player, finalDimensionSchematic, dimensionCenter, applyStarterKit, () -> {
            Location home = dimensionCenter.clone().add(finalDimensionType.spawnOffsetX(), finalDimensionType.spawnOffsetY(), finalDimensionType.spawnOffsetZ());
            long now = System.currentTimeMillis();
            if (dimension == IslandDimension.OVERWORLD) {
                // Only the overworld updates the island's main schematic id and home.
                island.setSchematicId(finalDimensionSchematic);
                island.setHome(LocationData.from(home));
            }
            // With full reset on and use_default_dimension_biomes on (the default), each dimension
            // gets its default biome; otherwise a non-blank earlier biome is kept.
            boolean defaultBiome = fullResetEnabled() && fullResetOption("use_default_dimension_biomes", true);
            String biome = !defaultBiome && previous != null && previous.biomeId() != null && !previous.biomeId().isBlank() ? previous.biomeId() : this.plugin.getDimensionService().defaultBiome(dimension);
            // Example: with full reset on and preserve_dimension_unlocks true, a Nether that was
            // unlocked before stays unlocked. With that option false, only the overworld comes
            // back unlocked.
            boolean preserveUnlocks = !fullResetEnabled() || fullResetOption("preserve_dimension_unlocks", true);
            boolean unlocked = dimension == IslandDimension.OVERWORLD || (preserveUnlocks && previous != null && previous.unlocked());
            // createdAt keeps the original creation time when the snapshot had a positive one, and
            // otherwise uses now.
            long createdAt = previous != null && previous.createdAt() > 0 ? previous.createdAt() : now;
            IslandDimensionData recreated = new IslandDimensionData(
                    dimension,
                    world.getName(),
                    LocationData.from(home),
                    biome,
                    finalDimensionSchematic,
                    true,
                    unlocked,
                    createdAt,
                    now
            );
            island.setDimensionData(recreated);
            // The biome is applied before the chain moves on to the next dimension.
            this.plugin.getBiomeService().applySavedBiome(island, dimension);
            pasteResetDimensions(player, island, dimensions, previousDimensions, index + 1, overworldSchematic, overworldType, adminReset);
        }, () -> handleResetPasteFailure(player, island, dimension, "Falha ao colar schematic durante reset."));
    }

    /**
     * Reads reset.yml; a missing key means full reset is on.
     */
    private boolean fullResetEnabled() {
        return this.plugin.getConfigService().get("reset.yml").getBoolean("reset.full_reset.enabled", true);
    }

    /**
     * Every full-reset option lives under reset.full_reset in reset.yml. A missing key takes the
     * given fallback, which is true at every call in this class.
     */
    private boolean fullResetOption(String key, boolean fallback) {
        return this.plugin.getConfigService().get("reset.yml").getBoolean("reset.full_reset." + key, fallback);
    }

    /**
     * Runs once every dimension has been pasted. The status stays RESETTING during data cleanup
     * and becomes READY only in persistCompletedReset after a successful save. It unlocks the
     * island, applies the full-reset state or just clears mission positions, counts the reset,
     * clears storage history asynchronously and, optionally, the reputation data, then persists.
     */
    private void finalizeResetData(Player player, Island island, boolean adminReset) {
        island.setStatus(IslandStatus.RESETTING);
        island.setLocked(false);
        boolean fullReset = fullResetEnabled();
        if (fullReset) applyFullResetState(island); else island.clearAllMissionPositions();
        // Player resets always count. Admin resets count only when reset.count_admin_reset is
        // true, which defaults to false.
        if (!adminReset || this.plugin.getConfigService().get("reset.yml").getBoolean("reset.count_admin_reset", false)) island.setResetsUsed(island.getResetsUsed() + 1);
        island.setLastResetAt(System.currentTimeMillis());
        if (this.plugin.getBlockScoreService() != null) this.plugin.getBlockScoreService().clearForReset(island);

        boolean clearBankHistory = fullReset && fullResetOption("clear_bank_history", true);
        this.plugin.getOperationJournalService().phase(island, "CLEANING_DATA", fullReset
                ? "Removendo flags, missoes, warps, historicos e caches antigos."
                : "Limpando caches de blocos recriados.");
        // Without full reset an already completed future is used, so both paths share the same
        // continuation.
        CompletableFuture<Void> cleanup = fullReset
                ? this.plugin.getStorageService().clearIslandResetHistory(island.getId(), clearBankHistory)
                : CompletableFuture.completedFuture(null);
        // The continuation runs on the main thread, and a storage error locks the island through
        // handleResetDataFailure.
        cleanup.whenComplete((ignored, throwable) -> Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (throwable != null) {
                handleResetDataFailure(player, island, throwable);
                return;
            }
            // persist either runs directly or is handed to the reputation service as its success
            // callback, so in that case the save happens only after reputation clearing succeeds.
            Runnable persist = () -> {
                this.plugin.getOperationJournalService().phase(island, "PERSISTING", "Persistindo conclusao do reset completo.");
                // Allows up to five save attempts, 20 ticks apart.
                persistCompletedReset(player, island, adminReset, 5);
            };
            if (fullReset && fullResetOption("reset_reputation", true)) {
                this.plugin.getReputationService().clearIsland(island, persist, () -> handleResetDataFailure(
                        player, island, new IllegalStateException("Falha ao limpar reputacao da ilha.")));
            } else {
                persist.run();
            }
        }));
    }

    /**
     * Applies each full-reset option on its own, and every option defaults to true. With an empty
     * reset.yml everything listed is reset, while members are kept because preserve_members also
     * defaults to true.
     */
    private void applyFullResetState(Island island) {
        if (fullResetOption("reset_flags", true)) {
            island.getSettings().clear();
            // Settings are cleared and then refilled with the defaults rather than left empty.
            this.plugin.getIslandSettingsService().applyDefaultSettings(island);
        }
        if (fullResetOption("reset_role_permissions", true)) island.getRolePermissionOverrides().clear();
        if (fullResetOption("reset_upgrades", true)) {
            island.getUpgrades().clear();
            // Each configured upgrade that defines a level 1 is put back at level 1, and any other
            // upgrade stays absent.
            this.plugin.getUpgradeService().all().forEach(upgrade -> {
                if (upgrade.level(1) != null) island.setUpgradeLevel(upgrade.id(), 1);
            });
        }
        if (fullResetOption("reset_missions", true)) island.clearAllMissionData();
        if (fullResetOption("reset_warps", true)) island.getWarps().clear();
        if (fullResetOption("reset_visit_settings", true)) {
            island.setVisitWarpEnabled(false);
            island.setVisitWarp(null);
            island.setVisitSign(null);
            island.setWelcomeMessage("");
        }
        if (fullResetOption("reset_bank", true)) {
            island.setBank(0.0D);
            island.setLastBankYieldAt(0L);
            island.setTotalBankYield(0.0D);
            island.setTotalBankTax(0.0D);
            island.setLastBalanceSnapshot(0.0D);
        }
        if (fullResetOption("reset_level_and_xp", true)) {
            island.setLevel(1);
            island.setXp(0L);
        }
        if (fullResetOption("reset_border", true)) {
            island.setBorderSize(Math.max(1, this.plugin.getConfig().getInt("island.default_border_size", 50)));
            island.setSelectedBorder("default");
        }
        if (fullResetOption("reset_name_icon_message", true)) {
            island.setName(island.getOwnerName());
            island.setIconMaterial("GRASS_BLOCK");
            island.setWelcomeMessage("");
        }
        // When members are not preserved, every member except the owner is removed from the island
        // and from islandByPlayer. The two-argument remove drops the mapping only if it still
        // points to this island. The key set is copied first because members is changed inside the
        // loop.
        if (!fullResetOption("preserve_members", true)) {
            for (UUID member : new HashSet<>(island.getMembers().keySet())) {
                if (member.equals(island.getOwner())) continue;
                island.getMembers().remove(member);
                this.islandByPlayer.remove(member, island.getId());
            }
        }
        if (fullResetOption("reset_pet", true) && this.plugin.getPetService() != null) {
            this.plugin.getPetService().resetForFullIslandReset(island);
        }
        // Both block indexes forget this island, so tracking of placed and generated blocks starts
        // over.
        clearTrackedBlockData(island.getId());
        island.markDirty();
    }

    /**
     * Drops this island's entries from both in-memory block indexes.
     */
    private void clearTrackedBlockData(UUID islandId) {
        this.placedBlockIndex.removeIsland(islandId);
        this.generatedBlockIndex.removeIsland(islandId);
    }

    /**
     * Locks the island and saves the lock without checking the result, fails the journal with the
     * throwable's message ("desconhecida" when there is none), logs the error, releases the
     * operation and tells the player.
     */
    private void handleResetDataFailure(Player player, Island island, Throwable throwable) {
        island.setLocked(true); island.setStatus(IslandStatus.LOCKED); saveIslandCritical(island);
        this.plugin.getOperationJournalService().fail(island, "CLEANING_DATA",
                "Falha ao remover dados antigos: " + (throwable == null ? "desconhecida" : throwable.getMessage()));
        this.plugin.getLogger().log(Level.SEVERE, "Falha durante a limpeza completa dos dados da ilha " + island.getId(), throwable);
        finishIslandOperation(island.getId());
        if (player != null && player.isOnline()) this.plugin.getLanguageService().send(player, "island.storage_error");
    }

    /**
     * Same locking and release as the other failure handlers; the journal phase names the
     * dimension, for example PASTING:NETHER.
     */
    private void handleResetPasteFailure(Player player, Island island, IslandDimension dimension, String reason) {
        island.setLocked(true);
        island.setStatus(IslandStatus.LOCKED);
        saveIslandCritical(island);
        this.plugin.getOperationJournalService().fail(island, "PASTING:" + dimension.name(), reason);
        finishIslandOperation(island.getId());
        if (player != null && player.isOnline()) this.plugin.getLanguageService().send(player, "island.storage_error");
    }

    /**
     * Uses the End home to find the End world, and does nothing without End data or a loaded
     * world. A dragon is removed when it or its podium lies inside the island; an exception from
     * getPodium counts as no podium. The entity list is copied before any removal.
     */
    private void removeResetEndDragons(Island island) {
        IslandDimensionData endData = island.getDimensionData(IslandDimension.END);
        Location endHome = endData != null && endData.home() != null ? endData.home().toLocation() : null;
        if (endHome == null || endHome.getWorld() == null) return;
        for (EnderDragon dragon : new ArrayList<>(endHome.getWorld().getEntitiesByClass(EnderDragon.class))) {
            Location podium;
            try { podium = dragon.getPodium(); } catch (RuntimeException ignored) { podium = null; }
            if (!island.contains(dragon.getLocation()) && (podium == null || !island.contains(podium))) continue;
            dragon.remove();
        }
    }

    /**
     * The island is locked so nothing is pasted over a partly cleared area, then the journal is
     * failed and the operation released.
     */
    private void handleResetClearFailure(Player player, Island island) {
        island.setLocked(true); island.setStatus(IslandStatus.LOCKED); saveIslandCritical(island);
        this.plugin.getOperationJournalService().fail(island, "CLEARING", "Falha durante limpeza; ilha bloqueada para evitar colagem sobre dados antigos.");
        finishIslandOperation(island.getId());
        if (player != null && player.isOnline()) this.plugin.getLanguageService().send(player, "island.storage_error");
    }

    /**
     * Tries to save the finished reset as READY and unlocked. On failure it reverts to RESETTING
     * and retries after 20 ticks while attempts remain and the plugin is enabled; called with 5,
     * that is up to five attempts over about four seconds. The last failure locks the island,
     * saves it, notifies the player and fails the journal. Missions, borders, recounts, biomes,
     * the reset event and the journal completion run only after a successful save.
     */
    private void persistCompletedReset(Player player, Island island, boolean adminReset, int attemptsRemaining) {
        island.setStatus(IslandStatus.READY);
        island.setLocked(false);
        if (!saveIslandCritical(island)) {
            island.setStatus(IslandStatus.RESETTING);
            if (attemptsRemaining > 1 && this.plugin.isEnabled()) {
                Bukkit.getScheduler().runTaskLater(this.plugin,
                        () -> persistCompletedReset(player, island, adminReset, attemptsRemaining - 1), 20L);
                return;
            }
            island.setStatus(IslandStatus.LOCKED);
            island.setLocked(true);
            saveIslandCritical(island);
            if (player != null && player.isOnline()) this.plugin.getLanguageService().send(player, "island.storage_error");
            this.plugin.getLogger().severe("A ilha " + island.getId()
                    + " foi bloqueada porque a conclusao do reset nao pode ser persistida apos varias tentativas.");
            this.plugin.getOperationJournalService().fail(island, "PERSISTING", "Falha apos varias tentativas; ilha bloqueada.");
            finishIslandOperation(island.getId());
            return;
        }
        this.plugin.getMissionService().progress(player, island, MissionType.RESET_USED, "RESET_USED", 1L);
        this.plugin.getBorderService().registerIslandBorder(island);
        this.plugin.getIslandLimitService().queueRecount(island);
        if (this.plugin.getBlockScoreService() != null) this.plugin.getBlockScoreService().onResetCompleted(island);
        // The online actor loses the border and current-island state, matching the evacuation
        // earlier in the reset.
        if (player != null && player.isOnline()) { this.plugin.getBorderService().removeBorder(player); this.plugin.getIslandEnterExitService().updateCurrentIsland(player, null); this.plugin.getLanguageService().send(player, "island.reset"); }
        if (this.plugin.getConfigService().get("biomes.yml").getBoolean("settings.apply_on_reset", true)) {
            // dimensionsToReset is recomputed here, so it reflects the current config and
            // dimension data rather than the list that was pasted.
            for (IslandDimension dimension : dimensionsToReset(island)) this.plugin.getBiomeService().applySavedBiome(island, dimension);
        }
        this.plugin.getCacheService().invalidateAll(); Bukkit.getPluginManager().callEvent(new IslandResetEvent(player, island, adminReset));
        this.plugin.getOperationJournalService().complete(island, "Reset concluido.");
        finishIslandOperation(island.getId());
    }

    /**
     * Adapter that completes with true when the done callback runs and false when the failed
     * callback runs.
     */
    public CompletableFuture<Boolean> removeIsland(Island island, boolean clearBlocks) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        removeIsland(island, clearBlocks, () -> result.complete(true), () -> result.complete(false));
        return result;
    }

    /**
     * Overload with a failure callback that does nothing.
     */
    public void removeIsland(Island island, boolean clearBlocks, Runnable done) { removeIsland(island, clearBlocks, done, () -> {}); }

    /**
     * Deletes from storage first and touches memory only after storage confirms. A null island,
     * blocking market orders, or a reputation service that refuses to start removal all fail
     * before anything is deleted. On a storage error the reputation removal is cancelled and
     * memory is unchanged. On success, coops are cleared, the island leaves every index, caches
     * are invalidated, the delete event fires, and blocks are optionally cleared.
     */
    public void removeIsland(Island island, boolean clearBlocks, Runnable done, Runnable failed) {
        if (island == null) { failed.run(); return; }
        if (this.plugin.getMarketService() != null && this.plugin.getMarketService().hasBlockingOrders(island)) {
            this.plugin.getLogger().warning("A ilha " + island.getId()
                    + " nao pode ser removida enquanto possui contratos de mercado ativos.");
            failed.run();
            return;
        }
        // Visitors are moved out before the island data is deleted.
        ejectVisitors(island);
        // beginIslandRemoval is paired with cancelIslandRemoval when the storage delete fails.
        if (this.plugin.getReputationService() != null
                && !this.plugin.getReputationService().beginIslandRemoval(island.getId())) {
            this.plugin.getLogger().warning("A ilha " + island.getId()
                    + " nao pode ser removida enquanto a reputacao esta sendo alterada.");
            failed.run();
            return;
        }
        this.plugin.getStorageService().deleteIsland(island).whenComplete((ignored, throwable) -> Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (throwable != null) {
                if (this.plugin.getReputationService() != null)
                    this.plugin.getReputationService().cancelIslandRemoval(island.getId());
                this.plugin.getLogger().log(Level.SEVERE,
                        "Falha ao remover a ilha " + island.getId() + ". Nada foi apagado da memoria.", throwable);
                failed.run();
                return;
            }
            this.plugin.getCoopService().clearCoops(island);
            unregisterIslandMemory(island); this.plugin.getCacheService().invalidateAll(); Bukkit.getPluginManager().callEvent(new IslandDeleteEvent(island));
            // With clearBlocks, the overworld and each generated dimension are cleared in turn,
            // and that chain decides whether done or failed runs.
            if (clearBlocks) clearIslandAreas(island, dimensionsToClear(island), done, failed); else done.run();
        }));
    }

    /**
     * Removes every in-memory trace of the island. The two-argument remove only drops player
     * mappings that still point at this island, so a member already listed elsewhere is untouched.
     * Pending transfers involving any member, as owner or target, are dropped.
     */
    private void unregisterIslandMemory(Island island) {
        this.islands.remove(island.getId());
        island.getMembers().keySet().forEach(uuid -> this.islandByPlayer.remove(uuid, island.getId()));
        this.islandByChunk.entrySet().removeIf(entry -> entry.getValue().equals(island.getId()));
        this.placedBlockIndex.removeIsland(island.getId());
        this.generatedBlockIndex.removeIsland(island.getId());
        this.pendingTransfers.entrySet().removeIf(entry -> island.getMembers().containsKey(entry.getKey()) || island.getMembers().containsKey(entry.getValue()));
        // Invites to this island are removed first and expiry entries without a matching invite
        // after that, so this order is needed for the expiry cleanup to find them.
        this.invites.entrySet().removeIf(entry -> entry.getValue().equals(island.getId())); this.inviteExpiry.keySet().removeIf(uuid -> !this.invites.containsKey(uuid));
        this.plugin.getIslandLimitService().clear(island);
        if (this.plugin.getReputationService() != null)
            this.plugin.getReputationService().removeIslandFromCache(island.getId());
        if (this.plugin.getNeighborService() != null) this.plugin.getNeighborService().invalidateAll();
    }

    /**
     * Overworld-only wrappers that use done as both the success and the failure callback.
     */
    public void clearIslandArea(Island island, Runnable done) { clearIslandArea(island, IslandDimension.OVERWORLD, done, done, true); }
    public void clearIslandArea(Island island, Runnable done, boolean forceLoadChunks) { clearIslandArea(island, IslandDimension.OVERWORLD, done, done, forceLoadChunks); }

    /**
     * The main config wins when it contains the path, then reset.yml; with neither, the answer is
     * true.
     */
    private boolean resetAllDimensionsByDefault() {
        String path = "reset.recreate_generated_dimensions";
        if (this.plugin.getConfig().contains(path)) return this.plugin.getConfig().getBoolean(path, true);
        if (this.plugin.getConfigService().get("reset.yml").contains(path))
            return this.plugin.getConfigService().get("reset.yml").getBoolean(path, true);
        return true;
    }
    /**
     * Single-dimension wrapper that also uses done for both outcomes.
     */
    public void clearIslandArea(Island island, IslandDimension dimension, Runnable done, boolean forceLoadChunks) { clearIslandArea(island, dimension, done, done, forceLoadChunks); }

    /**
     * Wipes a box around the island in one dimension, spread over ticks. It loads chunks one at a
     * time when forced, removes non-player entities once, sets every block to air in batches while
     * dropping index entries, optionally sweeps again as verification, unloads the chunks it
     * loaded itself, then calls done once. An exception cancels the task, reports it and runs
     * failed. A world that isn't loaded counts as success.
     */
    private void clearIslandArea(Island island, IslandDimension dimension, Runnable done, Runnable failed, boolean forceLoadChunks) {
        LocationData centerData = island.centerForDimension(dimension);
        World world = Bukkit.getWorld(centerData.world());
        if (world == null) { done.run(); return; }
        // Any earlier clear of the same island is cancelled, so two tasks never sweep the same
        // area at once.
        cancelClearTask(island.getId(), false);
        // The margin is clamped to 0..64. The default of 8 widens the box by 8 blocks on every
        // side.
        int horizontalMargin = Math.max(0, Math.min(64, this.plugin.getConfig().getInt("island.clear_horizontal_margin", 8)));
        int minX = island.minBlockX() - horizontalMargin, maxX = island.maxBlockX() + horizontalMargin;
        int minZ = island.minBlockZ() - horizontalMargin, maxZ = island.maxBlockZ() + horizontalMargin;
        boolean fullWorldHeight = this.plugin.getConfig().getBoolean("island.clear_full_world_height", true);
        // Full world height is the default; otherwise the configured Y values are clamped to the
        // world's bounds.
        int minY = fullWorldHeight ? world.getMinHeight() : Math.max(world.getMinHeight(), this.plugin.getConfig().getInt("island.clear_min_y", world.getMinHeight()));
        int maxY = fullWorldHeight ? world.getMaxHeight() - 1 : Math.min(world.getMaxHeight() - 1, this.plugin.getConfig().getInt("island.clear_max_y", world.getMaxHeight() - 1));
        // Loading and later unloading chunks both need forceLoadChunks and their config flag.
        // Skipping unloaded chunks applies only when loading is not forced.
        boolean loadChunks = forceLoadChunks && this.plugin.getConfig().getBoolean("island.clear_load_chunks", true);
        boolean unloadChunksAfter = forceLoadChunks && this.plugin.getConfig().getBoolean("island.clear_unload_chunks_after", true);
        boolean skipUnloaded = forceLoadChunks ? false : this.plugin.getConfig().getBoolean("island.clear_skip_unloaded_chunks", true);
        // An inverted config range collapses to a single layer at the world's minimum height.
        if (minY > maxY) { minY = world.getMinHeight(); maxY = Math.min(world.getMaxHeight() - 1, minY); }
        int finalMinY = minY, finalMaxY = maxY;
        // Sweep cursor. It uses one-element arrays so the anonymous task can change them, and y
        // advances fastest, then z, then x.
        final int[] x = {minX}, y = {finalMinY}, z = {minZ};
        // The batch is the smaller of the two configured limits but never below 100, so the
        // defaults give 2048 blocks per tick.
        int perTick = Math.max(100, Math.min(this.plugin.getConfig().getInt("island.clear_blocks_per_tick", 2048), this.plugin.getConfig().getInt("performance.max-blocks-per-tick", 2048)));
        List<int[]> chunks = new ArrayList<>();
        // Lists every chunk the box overlaps, using >> 4 to turn block coordinates into chunk
        // coordinates. For example, minX -8 to maxX 40 spans chunks -1 to 2.
        for (int chunkX = minX >> 4; chunkX <= (maxX >> 4); chunkX++) for (int chunkZ = minZ >> 4; chunkZ <= (maxZ >> 4); chunkZ++) chunks.add(new int[]{chunkX, chunkZ});
        final int[] loadIndex = {0}, unloadIndex = {0};
        // awaitingChunk blocks further loads while one is in flight. asyncLoadFailure carries an
        // error from the load callback into the next tick, where it is thrown.
        boolean[] awaitingChunk = {false}; Throwable[] asyncLoadFailure = {null};
        // loadedByClear records the chunks this task loaded, so only those get an unload request
        // at the end.
        Set<Long> loadedByClear = new HashSet<>(); boolean[] entitiesRemoved = {false};
        // Verification passes are clamped to 0..3 and the delay between them to 0..100 ticks.
        int[] verificationPasses = {Math.max(0, Math.min(3, this.plugin.getConfig().getInt("island.clear_verification_passes", 1)))};
        int verificationDelay = Math.max(0, Math.min(100, this.plugin.getConfig().getInt("island.clear_verification_delay_ticks", 5)));
        int[] verificationPause = {0}; AtomicBoolean doneCalled = new AtomicBoolean();
        // safeDone makes sure done runs at most once.
        Runnable safeDone = () -> { if (doneCalled.compareAndSet(false, true)) done.run(); };
        BukkitTask task = new BukkitRunnable() { @Override public void run() {
            try {
                if (asyncLoadFailure[0] != null)
                    throw new IllegalStateException("Falha no carregamento assincrono de chunk.", asyncLoadFailure[0]);
                // Between passes the task does nothing for verificationDelay ticks, counting down
                // one per tick.
                if (verificationPause[0] > 0) { verificationPause[0]--; return; }
                // Loading phase: at most one load request is issued per tick, and a chunk that is
                // already loaded still uses up a tick.
                if (loadChunks && loadIndex[0] < chunks.size()) {
                    if (awaitingChunk[0]) return;
                    int[] chunk = chunks.get(loadIndex[0]);
                    if (world.isChunkLoaded(chunk[0], chunk[1])) { loadIndex[0]++; return; }
                    awaitingChunk[0] = true;
                    plugin.getChunkOperationService().load(world, chunk[0], chunk[1], false).whenComplete((loaded, error) -> {
                        awaitingChunk[0] = false;
                        if (error != null) asyncLoadFailure[0] = error;
                        else { loadedByClear.add(((long) chunk[0] << 32) ^ (chunk[1] & 0xFFFFFFFFL)); loadIndex[0]++; }
                    });
                    return;
                }
                // Entities are removed once, on the first tick after loading, matched by block x
                // and z at any height; players are skipped.
                if (!entitiesRemoved[0]) {
                    entitiesRemoved[0] = true;
                    for (Entity entity : new ArrayList<>(world.getEntities())) {
                        if (entity instanceof Player) continue;
                        Location entityLocation = entity.getLocation();
                        if (entityLocation.getBlockX() >= minX && entityLocation.getBlockX() <= maxX
                                && entityLocation.getBlockZ() >= minZ && entityLocation.getBlockZ() <= maxZ) entity.remove();
                    }
                }
                int cleaned = 0;
                while (cleaned < perTick) {
                    // An unloaded column is skipped in one step and charged for the blocks it
                    // skipped, so one batch can pass over many unloaded columns.
                    if (skipUnloaded && !world.isChunkLoaded(x[0] >> 4, z[0] >> 4)) { cleaned += Math.max(1, finalMaxY - y[0] + 1); y[0] = finalMaxY + 1; }
                    else {
                        BlockKey key = new BlockKey(world.getName(), x[0], y[0], z[0]);
                        // Index entries are removed even when the block is already air, and each
                        // removal is queued to storage under the owner that was recorded.
                        UUID ownerId = placedBlockIndex.remove(key);
                        if (ownerId != null) plugin.getStorageService().queuePlacedBlockRemove(ownerId, key);
                        UUID generatedOwnerId = generatedBlockIndex.remove(key);
                        if (generatedOwnerId != null) plugin.getStorageService().queueGeneratedBlockRemove(generatedOwnerId, key);
                        // Passing false to setType applies the change without physics updates.
                        Block block = world.getBlockAt(x[0], y[0], z[0]); if (!block.getType().isAir()) block.setType(Material.AIR, false);
                        cleaned++; y[0]++;
                    }
                    // Carry the cursor over: when y passes the top it wraps and z advances, and
                    // when z passes the edge it wraps and x advances.
                    if (y[0] > finalMaxY) { y[0] = finalMinY; z[0]++; }
                    if (z[0] > maxZ) { z[0] = minZ; x[0]++; }
                    if (x[0] > maxX) {
                        // After a full sweep, a verification pass resets the cursor to the box's
                        // corner, sweeps the same box again and first pauses for verificationDelay
                        // ticks.
                        if (verificationPasses[0] > 0) { verificationPasses[0]--; x[0]=minX; y[0]=finalMinY; z[0]=minZ; verificationPause[0] = verificationDelay; return; }
                        // With no unloading left to do, the task stops, drops its map entry,
                        // clears the island's limit data and calls done.
                        if (!unloadChunksAfter || unloadIndex[0] >= chunks.size()) { cancel(); clearTasks.remove(island.getId()); plugin.getIslandLimitService().clear(island); safeDone.run(); return; }
                        // Otherwise the loop is left with x past maxX, so the unload phase below
                        // runs.
                        break;
                    }
                }
                // Still sweeping, or no unloading configured: wait for the next tick.
                if (!unloadChunksAfter || x[0] <= maxX) return;
                int chunksPerTick = Math.max(1, plugin.getConfig().getInt("performance.max-chunks-per-tick", 1));
                for (int i = 0; i < chunksPerTick && unloadIndex[0] < chunks.size(); i++, unloadIndex[0]++) {
                    int[] chunk = chunks.get(unloadIndex[0]);
                    long packed = ((long) chunk[0] << 32) ^ (chunk[1] & 0xFFFFFFFFL);
                    // Only chunks this task loaded that are still loaded get an unload request, up
                    // to chunksPerTick per tick.
                    if (loadedByClear.contains(packed) && world.isChunkLoaded(chunk[0], chunk[1]))
                        world.unloadChunkRequest(chunk[0], chunk[1]);
                }
                if (unloadIndex[0] >= chunks.size()) { cancel(); clearTasks.remove(island.getId()); plugin.getIslandLimitService().clear(island); safeDone.run(); }
            } catch (Throwable error) {
                // Errors from any phase, including an async load failure thrown above, end the
                // task and run failed instead of done.
                cancel(); clearTasks.remove(island.getId());
                plugin.getErrorReportService().report("island-clear", error,
                        Map.of("island", island.getId(), "dimension", dimension.name(), "world", world.getName()));
                failed.run();
            }
        }}.runTaskTimer(this.plugin, 1L, 1L);
        this.clearTasks.put(island.getId(), task);
    }

    /**
     * Rebuilds this island's chunk entries. It drops all of them, then maps every chunk covered by
     * the island's block bounds in each world where the island has dimension data. The same x/z
     * bounds are used in every world, and an entry another island held for one of those chunks is
     * overwritten.
     */
    public void indexIsland(Island island) {
        this.islandByChunk.entrySet().removeIf(entry -> entry.getValue().equals(island.getId()));
        for (IslandDimensionData data : island.getDimensions().values()) {
            if (data == null || data.worldName() == null || data.worldName().isBlank()) continue;
            int minX = island.minBlockX() >> 4, maxX = island.maxBlockX() >> 4, minZ = island.minBlockZ() >> 4, maxZ = island.maxBlockZ() >> 4;
            for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) this.islandByChunk.put(new ChunkKey(data.worldName(), cx, cz), island.getId());
        }
    }

    /**
     * The bypass permission wins first, even for a missing or not-ready island. Otherwise the
     * island must be ready and the owner is always allowed. Members use their own role, coop
     * players the COOP role, and everyone else VISITANTE.
     */
    public boolean can(Player player, Island island, IslandPermission permission) {
        if (player.hasPermission("pilhas.bypass.protection")) return true;
        if (island == null || !island.isReady()) return false;
        if (island.getOwner().equals(player.getUniqueId())) return true;
        IslandRole role = island.isMember(player.getUniqueId()) ? island.getRole(player.getUniqueId()) : (this.plugin.getCoopService().isCoop(island, player.getUniqueId()) ? IslandRole.COOP : IslandRole.VISITANTE);
        return roleHasPermission(island, role, permission);
    }

    /**
     * DONO always passes. A per-island override decides next when one is set, and otherwise the
     * role's permission list in roles.yml must contain the permission's name.
     */
    public boolean roleHasPermission(Island island, IslandRole role, IslandPermission permission) {
        if (island == null || role == null || permission == null) return false;
        if (role == IslandRole.DONO) return true;
        Boolean override = island.getRolePermissionOverride(role, permission);
        if (override != null) return override;
        return this.plugin.getConfigService().get("roles.yml").getStringList("roles." + role.name() + ".permissions").contains(permission.name());
    }

    /**
     * An online target gets the messages and the check that it isn't standing on the island.
     */
    public void invite(Player owner, Player target) {
        invite(owner, target, target);
    }

    /**
     * An offline target only has the invite recorded; no message is sent to it.
     */
    public void invite(Player owner, OfflinePlayer target) {
        invite(owner, target, target instanceof Player onlineTarget ? onlineTarget : null);
    }

    /**
     * Checks in order: target present, owner has a ready island, not self, INVITE permission,
     * target not already a member and not on any island, online target not standing on the island,
     * no pending invite, room under the member limit, target not already coop. It then records the
     * invite and its expiry, schedules expiry, notifies both sides and counts INVITE_MEMBER
     * progress.
     */
    private void invite(Player owner, OfflinePlayer target, Player onlineTarget) {
        if (target == null) { this.plugin.getLanguageService().send(owner, "general.player_offline"); return; }
        Optional<Island> optional = getIslandByPlayer(owner.getUniqueId()); if (optional.isEmpty()) { this.plugin.getLanguageService().send(owner, "island.no_island"); return; }
        Island island = optional.get(); if (!island.isReady()) { this.plugin.getLanguageService().send(owner, "island.busy"); return; }
        if (owner.getUniqueId().equals(target.getUniqueId())) { this.plugin.getLanguageService().send(owner, "invite.self"); return; }
        if (!can(owner, island, IslandPermission.INVITE)) { this.plugin.getLanguageService().send(owner, "invite.no_permission"); this.plugin.getSoundService().playConfiguredSound(owner, "sounds.error"); return; }
        if (island.isMember(target.getUniqueId())) { this.plugin.getLanguageService().send(owner, "invite.already_member"); return; }
        // Players who already belong to an island cannot be invited.
        Island targetIsland = getIslandByPlayer(target.getUniqueId()).orElse(null);
        if (targetIsland != null) { this.plugin.getLanguageService().send(owner, "invite.target_has_island"); return; }
        if (onlineTarget != null && island.contains(onlineTarget.getLocation())) { this.plugin.getLanguageService().send(owner, "invite.already_in_island"); return; }
        if (isInvitedTo(target.getUniqueId(), island.getId())) { this.plugin.getLanguageService().send(owner, "invite.already_invited"); return; }
        int limit = this.plugin.getUpgradeService().memberLimit(island);
        if (island.getMembers().size() >= limit) { this.plugin.getLanguageService().send(owner, "invite.member_limit"); return; }
        if (this.plugin.getCoopService().isCoop(island, target.getUniqueId())) { this.plugin.getLanguageService().send(owner, "coop.already_coop"); return; }
        this.invites.put(target.getUniqueId(), island.getId());
        // With the default of 60 seconds, expiry is now + 60000 ms, and the cleanup task fires
        // after 60 * 20 = 1200 ticks.
        long expireAt = System.currentTimeMillis() + this.plugin.getConfig().getLong("members.invite_expire_seconds", 60L) * 1000L;
        this.inviteExpiry.put(target.getUniqueId(), expireAt);
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> expireInvite(target.getUniqueId()), this.plugin.getConfig().getLong("members.invite_expire_seconds", 60L) * 20L);
        this.plugin.getLanguageService().send(owner, "invite.sent", Map.of("player", target.getName() == null ? target.getUniqueId().toString() : target.getName()));
        if (onlineTarget != null) {
            this.plugin.getLanguageService().send(onlineTarget, "invite.received", Map.of("player", owner.getName(), "island", island.getName()));
            this.plugin.getSoundService().playConfiguredSound(onlineTarget, "sounds.invite_received");
        }
        this.plugin.getSoundService().playConfiguredSound(owner, "sounds.invite_sent");
        this.plugin.getMissionService().progress(owner, island, MissionType.INVITE_MEMBER, "INVITE_MEMBER", 1L);
    }

    /**
     * Checks the pending invite: present and unexpired, island ready, player not already a member,
     * player on no island, room under the member limit. The invite is discarded on each rejection.
     * The member is added to the island and to islandByPlayer before a synchronous save, and a
     * failed save undoes both with conditional removes.
     */
    public void acceptInvite(Player player) {
        UUID islandId = this.invites.get(player.getUniqueId());
        Long expiry = this.inviteExpiry.get(player.getUniqueId());
        if (islandId == null || expiry == null || expiry < System.currentTimeMillis()) { expireInvite(player.getUniqueId()); this.plugin.getLanguageService().send(player, "members.no_invite"); return; }
        Island island = this.islands.get(islandId); if (island == null || !island.isReady()) { expireInvite(player.getUniqueId()); this.plugin.getLanguageService().send(player, "invite.expired"); return; }
        if (island.isMember(player.getUniqueId())) { expireInvite(player.getUniqueId()); this.plugin.getLanguageService().send(player, "invite.already_member"); return; }
        // Re-check at acceptance time: the target may have joined another island since the invite was sent.
        if (getIslandByPlayer(player.getUniqueId()).isPresent()) { expireInvite(player.getUniqueId()); this.plugin.getLanguageService().send(player, "invite.target_has_island"); return; }
        if (island.getMembers().size() >= this.plugin.getUpgradeService().memberLimit(island)) { expireInvite(player.getUniqueId()); this.plugin.getLanguageService().send(player, "invite.member_limit"); return; }
        IslandMember member = new IslandMember(player.getUniqueId(), player.getName(), IslandRole.MEMBRO);
        island.getMembers().put(player.getUniqueId(), member);
        this.islandByPlayer.put(player.getUniqueId(), island.getId());
        if (!saveIslandCritical(island)) {
            island.getMembers().remove(player.getUniqueId(), member);
            this.islandByPlayer.remove(player.getUniqueId(), island.getId());
            this.plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        expireInvite(player.getUniqueId());
        this.plugin.getMissionService().progress(player, island, MissionType.MEMBER_JOIN, "MEMBER_JOIN", 1L);
        this.plugin.getLanguageService().send(player, "invite.accepted", Map.of("island", island.getName()));
        this.plugin.getSoundService().playConfiguredSound(player, "sounds.invite_accepted");
    }

    /**
     * Checks only that an invite exists, not its expiry, before discarding it as denied.
     */
    public void denyInvite(Player player) { if (!this.invites.containsKey(player.getUniqueId())) { this.plugin.getLanguageService().send(player, "invite.expired"); return; } expireInvite(player.getUniqueId()); this.plugin.getLanguageService().send(player, "invite.denied"); }
    public void expireInvite(UUID playerId) { this.invites.remove(playerId); this.inviteExpiry.remove(playerId); }
    /**
     * Also cleans up: a missing or past expiry clears the invite and returns false.
     */
    public boolean isInvitedTo(UUID playerId, UUID islandId) { if (playerId == null || islandId == null) return false; Long expiry = this.inviteExpiry.get(playerId); if (expiry == null || expiry < System.currentTimeMillis()) { expireInvite(playerId); return false; } return islandId.equals(this.invites.get(playerId)); }

    /**
     * The owner cannot be removed. The member and the player index entry are removed first, and if
     * the save fails both are restored, including the player's earlier mapping.
     */
    public boolean removeMember(Island island, UUID targetId) {
        if (island == null || targetId == null || island.getOwner().equals(targetId)) return false;
        IslandMember removed = island.getMembers().remove(targetId); if (removed == null) return false;
        UUID previousMapping = this.islandByPlayer.remove(targetId);
        if (saveIslandCritical(island)) return true;
        island.getMembers().put(targetId, removed); if (previousMapping != null) this.islandByPlayer.put(targetId, previousMapping); return false;
    }

    /**
     * Same pattern as removeMember for the calling player; an owner cannot leave and gets false.
     */
    public boolean leaveIsland(Player player) { Optional<Island> optional = getIslandByPlayer(player.getUniqueId()); if (optional.isEmpty()) return false; Island island = optional.get(); if (island.getOwner().equals(player.getUniqueId())) return false; IslandMember removed = island.getMembers().remove(player.getUniqueId()); if (removed == null) return false; UUID previousMapping = this.islandByPlayer.remove(player.getUniqueId()); if (saveIslandCritical(island)) return true; island.getMembers().put(player.getUniqueId(), removed); if (previousMapping != null) this.islandByPlayer.put(player.getUniqueId(), previousMapping); return false; }
    /**
     * Adds a player or gives an existing member a new role, and refuses a player who belongs to a
     * different island. An existing member is replaced by a new entry with the given role. If the
     * save fails, the earlier member object is put back or the new one removed, and the index
     * entry is restored or removed the same way.
     */
    public boolean addMember(Island island, OfflinePlayer player, IslandRole role) {
        if (island == null || player == null || role == null) return false;
        UUID playerId = player.getUniqueId();
        // A player can belong to only one island.
        Island current = getIslandByPlayer(playerId).orElse(null);
        if (current != null && !current.getId().equals(island.getId())) return false;

        IslandMember previousMember = island.getMembers().get(playerId);
        UUID previousMapping = this.islandByPlayer.get(playerId);
        IslandMember member = new IslandMember(playerId, player.getName() == null ? playerId.toString() : player.getName(), role);
        island.getMembers().put(playerId, member);
        this.islandByPlayer.put(playerId, island.getId());

        if (saveIslandCritical(island)) return true;

        if (previousMember == null) island.getMembers().remove(playerId, member); else island.getMembers().put(playerId, previousMember);
        if (previousMapping == null) this.islandByPlayer.remove(playerId, island.getId()); else this.islandByPlayer.put(playerId, previousMapping);
        return false;
    }
    /**
     * Only the owner, with no blocking market orders, can pick a member by name ignoring case,
     * taking the first match. The choice is kept for 600 ticks (30 seconds).
     */
    public boolean prepareTransfer(Player owner, String targetName) { Island island = getIslandByPlayer(owner.getUniqueId()).orElse(null); if (island == null || !island.getOwner().equals(owner.getUniqueId())) return false; if (this.plugin.getMarketService() != null && this.plugin.getMarketService().hasBlockingOrders(island)) return false; IslandMember target = island.getMembers().values().stream().filter(member -> member.getName().equalsIgnoreCase(targetName)).findFirst().orElse(null); if (target == null || target.getUuid().equals(owner.getUniqueId())) return false; this.pendingTransfers.put(owner.getUniqueId(), target.getUuid()); Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.pendingTransfers.remove(owner.getUniqueId()), 20L * 30L); return true; }
    /**
     * Takes the pending target out of pendingTransfers before the checks. If the save fails, roles
     * and ownership are rolled back and the pending entry is put back, so the owner can confirm
     * again.
     */
    public boolean confirmTransfer(Player owner) {
        Island island = getIslandByPlayer(owner.getUniqueId()).orElse(null);
        UUID targetId = this.pendingTransfers.remove(owner.getUniqueId());
        if (island == null || targetId == null) return false;
        if (this.plugin.getMarketService() != null && this.plugin.getMarketService().hasBlockingOrders(island)) return false;
        IslandMember currentOwner = island.getMembers().get(owner.getUniqueId());
        IslandMember target = island.getMembers().get(targetId);
        if (currentOwner == null || target == null) return false;
        UUID previousOwnerId = island.getOwner();
        String previousOwnerName = island.getOwnerName();
        IslandRole previousOwnerRole = currentOwner.getRole();
        IslandRole previousTargetRole = target.getRole();
        // The old owner becomes CO_DONO and the target becomes DONO.
        currentOwner.setRole(IslandRole.CO_DONO);
        target.setRole(IslandRole.DONO);
        island.setOwner(target.getUuid());
        island.setOwnerName(target.getName());
        this.islandByPlayer.put(owner.getUniqueId(), island.getId());
        this.islandByPlayer.put(target.getUuid(), island.getId());
        if (saveIslandCritical(island)) return true;

        currentOwner.setRole(previousOwnerRole);
        target.setRole(previousTargetRole);
        island.setOwner(previousOwnerId);
        island.setOwnerName(previousOwnerName);
        this.pendingTransfers.put(owner.getUniqueId(), targetId);
        return false;
    }
    /**
     * Transfers to any player not on another island, and a non-member is added as a DONO member.
     * Earlier roles, ownership, membership and the index entry are captured first, so a failed
     * save can restore them exactly.
     */
    public boolean transferOwnership(Island island, OfflinePlayer newOwner) {
        if (island == null || newOwner == null || newOwner.getUniqueId().equals(island.getOwner())) return false;
        if (this.plugin.getMarketService() != null && this.plugin.getMarketService().hasBlockingOrders(island)) return false;

        UUID newOwnerId = newOwner.getUniqueId();
        // The new owner must not belong to another island.
        Island current = getIslandByPlayer(newOwnerId).orElse(null);
        if (current != null && !current.getId().equals(island.getId())) return false;

        UUID previousOwnerId = island.getOwner();
        String previousOwnerName = island.getOwnerName();
        IslandMember previousOwner = island.getMembers().get(previousOwnerId);
        IslandRole previousOwnerRole = previousOwner == null ? null : previousOwner.getRole();
        IslandMember existingMember = island.getMembers().get(newOwnerId);
        IslandRole previousNewOwnerRole = existingMember == null ? null : existingMember.getRole();
        UUID previousMapping = this.islandByPlayer.get(newOwnerId);

        if (previousOwner != null) previousOwner.setRole(IslandRole.CO_DONO);
        IslandMember member = existingMember;
        if (member == null) {
            member = new IslandMember(newOwnerId, newOwner.getName() == null ? newOwnerId.toString() : newOwner.getName(), IslandRole.DONO);
            island.getMembers().put(newOwnerId, member);
        }
        member.setRole(IslandRole.DONO);
        island.setOwner(newOwnerId);
        island.setOwnerName(member.getName());
        this.islandByPlayer.put(newOwnerId, island.getId());

        if (saveIslandCritical(island)) return true;

        island.setOwner(previousOwnerId);
        island.setOwnerName(previousOwnerName);
        if (previousOwner != null && previousOwnerRole != null) previousOwner.setRole(previousOwnerRole);
        if (existingMember == null) island.getMembers().remove(newOwnerId, member);
        else if (previousNewOwnerRole != null) existingMember.setRole(previousNewOwnerRole);
        if (previousMapping == null) this.islandByPlayer.remove(newOwnerId, island.getId());
        else this.islandByPlayer.put(newOwnerId, previousMapping);
        return false;
    }
    /**
     * Requires SET_WARP and standing inside the island. Names are lowercased with Locale.ROOT so
     * lookups ignore case. A warp with the same name is replaced and put back if the save fails,
     * and mission progress counts only after a successful save.
     */
    public boolean setWarp(Player player, String warpName) { Island island = getIslandByPlayer(player.getUniqueId()).orElse(null); if (island == null || !can(player, island, IslandPermission.SET_WARP)) return false; if (!island.contains(player.getLocation())) return false; String normalizedName = warpName.toLowerCase(Locale.ROOT); LocationData previous = island.getWarps().put(normalizedName, LocationData.from(player.getLocation())); if (saveIslandCritical(island)) { this.plugin.getMissionService().progress(player, island, MissionType.WARP_CREATE, "WARP_CREATE", 1L); return true; } if (previous == null) island.getWarps().remove(normalizedName); else island.getWarps().put(normalizedName, previous); return false; }
    public boolean deleteWarp(Island island, String warpName) { if (island == null || warpName == null) return false; String normalizedName = warpName.toLowerCase(Locale.ROOT); LocationData removed = island.getWarps().remove(normalizedName); if (removed == null) return false; if (saveIslandCritical(island)) return true; island.getWarps().put(normalizedName, removed); return false; }
    /**
     * Uses the same lowercase normalisation as setWarp, so lookups ignore case.
     */
    public Optional<Location> findWarp(Island island, String warpName) { return Optional.ofNullable(island.getWarps().get(warpName.toLowerCase(Locale.ROOT))).map(LocationData::toLocation); }
    public List<Island> publicIslands() { return publicIslands(false); }
    /**
     * Ready islands that are listable for visits, sorted by owner name ignoring case. The result
     * comes from toList, so it cannot be modified.
     */
    public List<Island> publicIslands(boolean requireWarp) {
        return this.islands.values().stream()
                .filter(Island::isReady)
                .filter(island -> island.isListableForVisits(requireWarp))
                .sorted(Comparator.comparing(Island::getOwnerName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }
    /**
     * Finds the first island whose owner name matches ignoring case. A private island needs
     * VISIT_PRIVATE, and when visits.require_welcome_sign is on (the default) an enabled visit
     * warp must exist. It teleports to the visit warp when set, otherwise home, then fires the
     * visit event, applies the border and counts visit progress.
     */
    public void visitIsland(Player player, String ownerName) { Optional<Island> optional = this.islands.values().stream().filter(island -> island.getOwnerName().equalsIgnoreCase(ownerName)).findFirst(); if (optional.isEmpty()) { this.plugin.getLanguageService().send(player, "island.not_found"); return; } Island island = optional.get(); boolean requireWarp = this.plugin.getConfigService().get("visits.yml").getBoolean("visits.require_welcome_sign", true); if (!island.isPublicIsland() && !can(player, island, IslandPermission.VISIT_PRIVATE)) { this.plugin.getLanguageService().send(player, "island.private"); return; } if (requireWarp && (!island.isVisitWarpEnabled() || island.getVisitWarp() == null)) { this.plugin.getLanguageService().send(player, "visits.none"); return; } Location target = island.getVisitWarp() != null ? island.getVisitWarp().toLocation() : island.getHome().toLocation(); if (target == null) { this.plugin.getLanguageService().send(player, "island.not_found"); return; } player.teleport(target); Bukkit.getPluginManager().callEvent(new NeighborVisitEvent(player, island)); this.plugin.getBorderService().applyBorder(player, island); this.plugin.getMissionService().progressVisit(player, island); }
    /**
     * Sets the visit warp at the player's position, enables it and makes the island public; all
     * three revert if the save fails.
     */
    public boolean setVisitWarp(Player player) { Island island = getIslandByPlayer(player.getUniqueId()).orElse(null); if (island == null || !can(player, island, IslandPermission.SET_WARP) || !island.contains(player.getLocation())) return false; LocationData previousWarp = island.getVisitWarp(); boolean previousEnabled = island.isVisitWarpEnabled(), previousPublic = island.isPublicIsland(); island.setVisitWarp(LocationData.from(player.getLocation())); island.setVisitWarpEnabled(true); island.setPublicIsland(true); if (saveIslandCritical(island)) return true; island.setVisitWarp(previousWarp); island.setVisitWarpEnabled(previousEnabled); island.setPublicIsland(previousPublic); return false; }
    /**
     * Clears the warp, the sign and the enabled flag but leaves public status alone; all three
     * revert if the save fails.
     */
    public boolean clearVisitWarp(Island island) { if (island == null) return false; LocationData previousWarp = island.getVisitWarp(), previousSign = island.getVisitSign(); boolean previousEnabled = island.isVisitWarpEnabled(); island.setVisitWarp(null); island.setVisitSign(null); island.setVisitWarpEnabled(false); if (saveIslandCritical(island)) return true; island.setVisitWarp(previousWarp); island.setVisitSign(previousSign); island.setVisitWarpEnabled(previousEnabled); return false; }
    /**
     * Returns the configured spawn when it is marked configured and its world is loaded and not an
     * island world; a missing coordinate defaults to that world's spawn. Otherwise it uses the
     * spawn of the first loaded world that isn't an island world, or null when every world is one.
     */
    public Location getConfiguredResetSpawn() {
        boolean configured = this.plugin.getConfig().getBoolean("reset.safe_spawn.configured", false);
        String worldName = this.plugin.getConfig().getString("reset.safe_spawn.world", "");
        World world = configured && worldName != null && !worldName.isBlank() ? Bukkit.getWorld(worldName) : null;
        if (world != null && !this.plugin.getDimensionService().isManagedWorld(world)) {
            return new Location(
                    world,
                    this.plugin.getConfig().getDouble("reset.safe_spawn.x", world.getSpawnLocation().getX()),
                    this.plugin.getConfig().getDouble("reset.safe_spawn.y", world.getSpawnLocation().getY()),
                    this.plugin.getConfig().getDouble("reset.safe_spawn.z", world.getSpawnLocation().getZ()),
                    (float) this.plugin.getConfig().getDouble("reset.safe_spawn.yaw", 0.0D),
                    (float) this.plugin.getConfig().getDouble("reset.safe_spawn.pitch", 0.0D)
            );
        }
        return Bukkit.getWorlds().stream()
                .filter(candidate -> !this.plugin.getDimensionService().isManagedWorld(candidate))
                .findFirst()
                .map(World::getSpawnLocation)
                .orElse(null);
    }
    /**
     * Refuses island worlds, writes the configured flag and all six values, then saves the config.
     * A RuntimeException while saving returns false, and the new values stay set in memory.
     */
    public boolean setConfiguredResetSpawn(Location location) { if (location == null || location.getWorld() == null || this.plugin.getDimensionService().isManagedWorld(location.getWorld())) return false; this.plugin.getConfig().set("reset.safe_spawn.configured", true); this.plugin.getConfig().set("reset.safe_spawn.world", location.getWorld().getName()); this.plugin.getConfig().set("reset.safe_spawn.x", location.getX()); this.plugin.getConfig().set("reset.safe_spawn.y", location.getY()); this.plugin.getConfig().set("reset.safe_spawn.z", location.getZ()); this.plugin.getConfig().set("reset.safe_spawn.yaw", location.getYaw()); this.plugin.getConfig().set("reset.safe_spawn.pitch", location.getPitch()); try { this.plugin.saveConfig(); return true; } catch (RuntimeException error) { this.plugin.getLogger().log(Level.SEVERE, "Nao foi possivel salvar o spawn seguro de reset.", error); return false; } }

    /**
     * Unless the destination is SPAWN, it prefers the player's own island and otherwise the island
     * they are standing in. If that island is ready, it searches near the island's home in the
     * current dimension (the island home for the overworld), then near the dimension's generation
     * centre. Failing that, it returns a safe spot near the reset spawn, or the spawn itself,
     * which may be null.
     */
    public Location resolveVoidRescueDestination(Player player) {
        String destination = this.plugin.getConfig().getString("void_rescue.destination", "HOME_OR_SPAWN");
        if (!"SPAWN".equalsIgnoreCase(destination) && player != null) {
            Island ownIsland = getIslandByPlayer(player.getUniqueId()).orElse(null);
            Island locationIsland = getIslandAt(player.getLocation()).orElse(null);
            Island targetIsland = ownIsland != null ? ownIsland : locationIsland;
            if (targetIsland != null && targetIsland.isReady()) {
                IslandDimension dimension = targetIsland.dimensionAtWorld(player.getWorld().getName());
                if (dimension == null) dimension = IslandDimension.OVERWORLD;
                IslandDimensionData data = targetIsland.getDimensionData(dimension);
                Location home = data != null && data.home() != null ? data.home().toLocation() : null;
                if (home == null && dimension == IslandDimension.OVERWORLD && targetIsland.getHome() != null) {
                    home = targetIsland.getHome().toLocation();
                }
                Location safeHome = findSafeRespawn(home, targetIsland);
                if (safeHome == null) {
                    World dimensionWorld = Bukkit.getWorld(this.plugin.getDimensionService().worldName(dimension));
                    Location generatedCenter = dimensionWorld == null ? null
                            : this.plugin.getDimensionService().generationCenter(dimensionWorld, targetIsland, dimension);
                    safeHome = findSafeRespawn(generatedCenter, targetIsland);
                }
                if (safeHome != null) return safeHome;
            }
        }
        Location spawn = getConfiguredResetSpawn();
        Location safeSpawn = findSafeRespawn(spawn, null);
        return safeSpawn == null ? spawn : safeSpawn;
    }

    /**
     * Searches square rings of growing radius, from 0 up to searchRadius (clamped to 2..24,
     * default 8), around the preferred block. Unloaded chunks are skipped and never loaded. In
     * each column it alternates up and down from baseY: offsets 0, +1, -1, +2, -2 and so on up to
     * verticalSearch. The first accepted spot is returned, or null.
     */
    private Location findSafeRespawn(Location preferred, Island island) {
        if (preferred == null || preferred.getWorld() == null) return null;
        World world = preferred.getWorld();
        int baseX = preferred.getBlockX();
        // baseY is clamped to the range minHeight + 1 to maxHeight - 2.
        int baseY = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, preferred.getBlockY()));
        int baseZ = preferred.getBlockZ();
        int searchRadius = Math.max(2, Math.min(24, this.plugin.getConfig().getInt("void_rescue.safe_search_radius", 8)));
        int configuredVertical = this.plugin.getConfig().getInt("void_rescue.safe_vertical_search", 0);
        // A value of 0 or less searches the world's whole height span; otherwise it is clamped to
        // between 12 and that span. For example, a world from -64 to 320 gives 384.
        int verticalSearch = configuredVertical <= 0 ? world.getMaxHeight() - world.getMinHeight()
                : Math.max(12, Math.min(world.getMaxHeight() - world.getMinHeight(), configuredVertical));

        for (int radius = 0; radius <= searchRadius; radius++) {
            for (int x = baseX - radius; x <= baseX + radius; x++) {
                for (int z = baseZ - radius; z <= baseZ + radius; z++) {
                    // Skips cells strictly inside the ring, which smaller radii already covered;
                    // with radius 1 around (0,0) only the eight surrounding cells are left.
                    if (radius > 0 && x > baseX - radius && x < baseX + radius && z > baseZ - radius && z < baseZ + radius) continue;
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                    for (int offset = 0; offset <= verticalSearch; offset++) {
                        int high = baseY + offset;
                        Location highCandidate = safeRespawnCandidate(world, island, preferred, x, high, z);
                        if (highCandidate != null) return highCandidate;
                        if (offset <= 0) continue;
                        int low = baseY - offset;
                        Location lowCandidate = safeRespawnCandidate(world, island, preferred, x, low, z);
                        if (lowCandidate != null) return lowCandidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot is accepted when it lies strictly inside the world's vertical bounds, inside the
     * island when one is given, and has a solid block below and passable blocks at feet and head.
     * The location is centred on the block and keeps the preferred yaw and pitch.
     */
    private Location safeRespawnCandidate(World world, Island island, Location preferred, int x, int y, int z) {
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return null;
        Location candidate = new Location(world, x + 0.5D, y, z + 0.5D, preferred.getYaw(), preferred.getPitch());
        if (island != null && !island.contains(candidate)) return null;
        Block below = world.getBlockAt(x, y - 1, z);
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        if (!below.getType().isSolid() || !feet.isPassable() || !head.isPassable()) return null;
        return candidate;
    }

    /**
     * With no safe spawn nobody is moved. Every online player inside the island, members included,
     * is moved to the spawn and loses border and current-island state. On a non-admin reset the
     * actor is also moved even when outside the island. The message is sent only when the language
     * file has that key.
     */
    private void evacuateForReset(Player actor, Island island, boolean adminReset) {
        Location safeSpawn = getConfiguredResetSpawn();
        if (safeSpawn == null) return;
        Set<UUID> moved = new HashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!island.contains(online.getLocation())) continue;
            this.plugin.getBorderService().removeBorder(online);
            online.teleport(safeSpawn);
            this.plugin.getIslandEnterExitService().updateCurrentIsland(online, null);
            moved.add(online.getUniqueId());
            if (this.plugin.getLanguageService().has("reset.moved_to_spawn")) this.plugin.getLanguageService().send(online, "reset.moved_to_spawn");
        }
        if (!adminReset && actor != null && actor.isOnline() && !moved.contains(actor.getUniqueId())) {
            this.plugin.getBorderService().removeBorder(actor);
            actor.teleport(safeSpawn);
            this.plugin.getIslandEnterExitService().updateCurrentIsland(actor, null);
            if (this.plugin.getLanguageService().has("reset.moved_to_spawn")) this.plugin.getLanguageService().send(actor, "reset.moved_to_spawn");
        }
    }

    /**
     * Non-members inside the island lose their border, and are teleported only when a spawn
     * exists.
     */
    public void ejectVisitors(Island island) {
        if (island == null) return;
        Location spawn = getConfiguredResetSpawn();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (island.isMember(online.getUniqueId()) || !island.contains(online.getLocation())) continue;
            this.plugin.getBorderService().removeBorder(online);
            if (spawn != null) online.teleport(spawn);
        }
    }

    /**
     * Updates the in-memory index and queues the same change to storage. The unregister methods
     * queue a removal only when the index had an owner for the key.
     */
    public void registerPlaced(Island island, BlockKey key) { this.placedBlockIndex.put(key, island.getId()); this.plugin.getStorageService().queuePlacedBlockAdd(island.getId(), key); }
    public boolean isPlaced(BlockKey key) { return this.placedBlockIndex.contains(key); }
    public void unregisterPlaced(BlockKey key) { UUID islandId = this.placedBlockIndex.remove(key); if (islandId == null) return; this.plugin.getStorageService().queuePlacedBlockRemove(islandId, key); }
    /**
     * Null arguments are ignored.
     */
    public void registerGenerated(Island island, BlockKey key) { if (island == null || key == null) return; this.generatedBlockIndex.put(key, island.getId()); this.plugin.getStorageService().queueGeneratedBlockAdd(island.getId(), key); }
    public boolean isGenerated(BlockKey key) { return this.generatedBlockIndex.contains(key); }
    public void unregisterGenerated(BlockKey key) { UUID islandId = this.generatedBlockIndex.remove(key); if (islandId == null) return; this.plugin.getStorageService().queueGeneratedBlockRemove(islandId, key); }


    /**
     * Without immediate the island is only marked dirty and left for a later dirty save such as
     * saveAll(false).
     */
    public void saveIsland(Island island, boolean immediate) {
        island.markDirty();
        if (immediate) saveIslandAsync(island);
    }

    /**
     * Marks the island as dirty and saves it through the storage service.
     */
    public CompletableFuture<Void> saveIslandAsync(Island island) {
        island.markDirty();
        return this.plugin.getStorageService().saveIsland(island);
    }

    /**
     * A null island returns false without calling storage.
     */
    public boolean saveIslandSync(Island island) {
        if (island == null) return false;
        island.markDirty();
        return plugin.getStorageService().saveIslandSync(island);
    }

    /**
     * Same as the synchronous save. Callers roll back their in-memory changes when it returns
     * false.
     */
    public boolean saveIslandCritical(Island island) {
        return saveIslandSync(island);
    }

    /** Asynchronous confirmation for a critical island mutation. */
    public CompletableFuture<Boolean> saveIslandCriticalAsync(Island island) {
        // A failed save is reported as false rather than as a future that completes with an error.
        if (island == null) return CompletableFuture.completedFuture(false);
        return saveIslandAsync(island).handle((ignored, error) -> error == null);
    }

    /** Runs a success/failure continuation once the save completes, on the server thread while the plugin is enabled. */
    public void saveIslandCritical(Island island, Runnable confirmed, Runnable failed) {
        // A disabled plugin cannot schedule tasks, so then the continuation runs on the thread
        // that completed the save.
        saveIslandCriticalAsync(island).whenComplete((saved, error) -> {
            Runnable continuation = error == null && Boolean.TRUE.equals(saved) ? confirmed : failed;
            if (!plugin.isEnabled()) continuation.run();
            else Bukkit.getScheduler().runTask(plugin, continuation);
        });
    }


    /**
     * -1 means unlimited. The order is: the unlimited permission, the per-island override, then
     * reset.default_limit (3) plus the extra for each permission key under reset.permissions_extra
     * that the player has; a negative extra makes it unlimited. For example, default 3 with one
     * extra of 2 gives 5, and a negative total becomes 0.
     */
    public int resetLimit(Player player, Island island) {
        if (player != null && player.hasPermission("pilhas.reset.unlimited")) return -1;
        if (island.getResetLimitOverride() != null) return island.getResetLimitOverride();
        int limit = this.plugin.getConfigService().get("reset.yml").getInt("reset.default_limit", 3);
        ConfigurationSection permissions = this.plugin.getConfigService().get("reset.yml").getConfigurationSection("reset.permissions_extra");
        if (permissions != null) for (String permission : permissions.getKeys(false)) if (player != null && player.hasPermission(permission)) {
            int extra = permissions.getInt(permission, 0);
            if (extra < 0) return -1;
            limit += extra;
        }
        return Math.max(0, limit);
    }

    /**
     * Admin resets skip both the limit and the cooldown. The default cooldown is 24 hours,
     * 86,400,000 ms after lastResetAt, and a lastResetAt of 0 means the island was never reset.
     */
    public boolean canReset(Player player, Island island, boolean admin) {
        int limit = resetLimit(player, island);
        if (!admin && limit >= 0 && island.getResetsUsed() >= limit) { this.plugin.getLanguageService().send(player, "reset.limit_reached"); return false; }
        long cooldownHours = this.plugin.getConfigService().get("reset.yml").getLong("reset.cooldown_hours", 24L);
        long next = island.getLastResetAt() + (cooldownHours * 60L * 60L * 1000L);
        if (!admin && island.getLastResetAt() > 0 && System.currentTimeMillis() < next) { this.plugin.getLanguageService().send(player, "reset.cooldown"); return false; }
        return true;
    }

    /**
     * Applies only to the owner: the acting player when they own the island, else the owner if
     * online. An offline owner is skipped here, with a warning logged on admin resets.
     */
    private void clearConfiguredResetPlayerData(Player player, Island island, boolean adminReset) {
        if (!hasResetPlayerDataCleanup()) return;
        Player target = player != null && player.getUniqueId().equals(island.getOwner()) ? player : Bukkit.getPlayer(island.getOwner());
        if (target == null || !target.isOnline()) {
            if (adminReset) {
                this.plugin.getLogger().warning("Reset admin da ilha " + island.getId()
                        + " executado com dono offline; as flags de dados do jogador serao aplicadas apenas quando o dono estiver online.");
            }
            return;
        }

        boolean changed = false;
        // New arrays of the same length hold only null, which empties every slot.
        if (resetPlayerDataOption("clear_inventory")) { target.getInventory().setStorageContents(new ItemStack[target.getInventory().getStorageContents().length]); changed = true; }
        if (resetPlayerDataOption("clear_armor")) { target.getInventory().setArmorContents(new ItemStack[target.getInventory().getArmorContents().length]); changed = true; }
        if (resetPlayerDataOption("clear_offhand")) { target.getInventory().setItemInOffHand(new ItemStack(Material.AIR)); changed = true; }
        if (resetPlayerDataOption("clear_xp")) { target.setExp(0.0F); target.setLevel(0); target.setTotalExperience(0); changed = true; }
        if (resetPlayerDataOption("clear_ender_chest")) { target.getEnderChest().clear(); changed = true; }
        if (resetPlayerDataOption("clear_potion_effects")) { for (PotionEffect effect : new ArrayList<>(target.getActivePotionEffects())) target.removePotionEffect(effect.getType()); changed = true; }
        if (resetPlayerDataOption("reset_health")) {
            AttributeInstance maxHealthAttribute = target.getAttribute(Attribute.MAX_HEALTH);
            // Health is set to the max-health attribute value, or to the current health when the
            // attribute is absent, and never below 1.
            double maxHealth = maxHealthAttribute == null ? Math.max(1.0D, target.getHealth()) : Math.max(1.0D, maxHealthAttribute.getValue());
            target.setHealth(maxHealth);
            changed = true;
        }
        // A food level of 20 and saturation of 20 fill both bars, and exhaustion is reset to 0.
        if (resetPlayerDataOption("reset_food")) { target.setFoodLevel(20); target.setSaturation(20.0F); target.setExhaustion(0.0F); changed = true; }
        if (changed) {
            target.updateInventory();
            this.plugin.getLanguageService().send(target, "reset.player_data_cleared");
        }
    }

    /**
     * True when any of the eight player-data options is on.
     */
    private boolean hasResetPlayerDataCleanup() {
        for (String key : List.of("clear_inventory", "clear_armor", "clear_offhand", "clear_xp", "clear_ender_chest", "clear_potion_effects", "reset_health", "reset_food")) if (resetPlayerDataOption(key)) return true;
        return false;
    }

    /**
     * The main config wins when it contains the key; otherwise reset.yml is read, defaulting to
     * false.
     */
    private boolean resetPlayerDataOption(String key) {
        String path = "reset.player_data." + key;
        if (this.plugin.getConfig().contains(path)) return this.plugin.getConfig().getBoolean(path, false);
        return this.plugin.getConfigService().get("reset.yml").getBoolean(path, false);
    }

    /**
     * With sync, every island is saved one by one; otherwise all islands go to the storage
     * service's dirty save.
     */
    public void saveAll(boolean sync) {
        if (sync) for (Island island : this.islands.values()) this.plugin.getStorageService().saveIslandSync(island);
        else this.plugin.getStorageService().saveAllDirty(this.islands.values());
    }

    /**
     * Cancels every running clear without running its callbacks. Islands in a transient status are
     * locked, saved and journaled as interrupted. The key set is copied because cancelClearTask
     * removes entries.
     */
    public void cancelClearTasks() {
        for (UUID islandId : new ArrayList<>(this.clearTasks.keySet())) {
            cancelClearTask(islandId, false);
            Island island = this.islands.get(islandId);
            if (island != null && island.getStatus().isTransient()) {
                island.setLocked(true);
                island.setStatus(IslandStatus.LOCKED);
                saveIslandCritical(island);
                this.plugin.getOperationJournalService().interrupted(
                        island, "SHUTDOWN", "Limpeza interrompida pelo desligamento; ilha bloqueada para revisao."
                );
            }
        }
    }

    /**
     * The grid spacing is the larger of the configured distance (at least 128, default 1000) and
     * the largest border plus 16. That border comes from the default size and every BORDER_SIZE
     * upgrade level. For example, a level value of 1500 with distance 1000 gives 1516. Anything
     * above Integer.MAX_VALUE / 4 throws.
     */
    private int safeGridDistance() {
        long maximumBorder = Math.max(1, this.plugin.getConfig().getInt("island.default_border_size", 50));

        // The largest configured BORDER_SIZE upgrade value bounds the grid spacing.
        YamlConfiguration upgradesConfig = this.plugin.getConfigService().get("upgrades.yml");
        ConfigurationSection upgradesSection = upgradesConfig.getConfigurationSection("upgrades");
        if (upgradesSection != null) {
            for (String upgradeId : upgradesSection.getKeys(false)) {
                String base = "upgrades." + upgradeId;
                if (!"BORDER_SIZE".equalsIgnoreCase(upgradesConfig.getString(base + ".type", ""))) continue;
                ConfigurationSection levels = upgradesConfig.getConfigurationSection(base + ".levels");
                if (levels == null) continue;
                for (String level : levels.getKeys(false)) {
                    maximumBorder = Math.max(maximumBorder, Math.max(1, levels.getInt(level + ".value", 1)));
                }
            }
        }

        long configured = Math.max(128L, this.plugin.getConfig().getLong("island.grid_distance", 1000L));
        long required = Math.max(configured, maximumBorder + 16L);
        if (required > Integer.MAX_VALUE / 4L) {
            throw new IllegalStateException("A distancia segura da grade excede o limite suportado: " + required);
        }
        return (int) required;
    }

    /**
     * Returns the first island whose owner name matches ignoring case, or empty for a null or
     * blank name.
     */
    public Optional<Island> findIslandByOwnerName(String ownerName) {
        if (ownerName == null || ownerName.isBlank()) return Optional.empty();
        return this.islands.values().stream().filter(island -> island.getOwnerName().equalsIgnoreCase(ownerName)).findFirst();
    }

    /**
     * True only for a location whose world the dimension service manages.
     */
    public boolean isIslandWorld(Location location) {
        return location != null && location.getWorld() != null && this.plugin.getDimensionService().isManagedWorld(location.getWorld());
    }

    /**
     * Returns null when the chunk has no island or that id was already tested; the add marks it as
     * tested.
     */
    private Island islandAt(ChunkKey key, Location location, Set<UUID> checked) {
        UUID id = this.islandByChunk.get(key);
        if (id == null || !checked.add(id)) return null;
        Island island = this.islands.get(id);
        return island != null && island.contains(location) ? island : null;
    }

    /**
     * runDone true also clears the island's limit data. In neither case does the task's done or
     * failed callback run.
     */
    private void cancelClearTask(UUID islandId, boolean runDone) {
        BukkitTask current = this.clearTasks.remove(islandId);
        if (current != null) current.cancel();
        if (runDone) {
            Island island = this.islands.get(islandId);
            if (island != null) this.plugin.getIslandLimitService().clear(island);
        }
    }

    /**
     * Takes the operation lock and then opens a journal entry. If the journal fails, the lock is
     * released with finish(false). Each true result must later be matched by finishOperation.
     */
    public boolean beginOperation(Player player, Island island, String operation) {
        Optional<IslandOperationManager.ActiveOperation> active = this.plugin.getIslandOperationManager()
                .begin(island.getId(), player == null ? null : player.getUniqueId(), operation);
        if (active.isEmpty()) {
            if (player != null) this.plugin.getLanguageService().send(player, "island.operation_in_progress");
            return false;
        }
        if (this.plugin.getOperationJournalService().begin(
                island, player, operation, "STARTED", "Operacao iniciada.") == null) {
            this.plugin.getIslandOperationManager().finish(island.getId(), false);
            if (player != null) this.plugin.getLanguageService().send(player, "island.storage_error");
            return false;
        }
        return true;
    }

    /**
     * Closes the journal entry that beginOperation opened, unless the path already closed it
     * (fail or complete), and releases the lock.
     */
    public void finishOperation(UUID islandId) {
        // An island that is no longer registered, such as after a delete, skips the journal call
        // but still releases the lock.
        if (islandId == null) return;
        getIsland(islandId).ifPresent(island -> this.plugin.getOperationJournalService().complete(island, "Operacao concluida."));
        this.plugin.getIslandOperationManager().finish(islandId, true);
    }

    /**
     * Private alias used by the delete and reset paths.
     */
    private void finishIslandOperation(UUID islandId) { finishOperation(islandId); }

    /**
     * The overworld plus each other dimension marked generated, without duplicates.
     */
    private List<IslandDimension> dimensionsToClear(Island island) {
        List<IslandDimension> dimensions = new ArrayList<>();
        dimensions.add(IslandDimension.OVERWORLD);
        for (IslandDimensionData data : island.getDimensions().values()) {
            if (data == null || !data.generated()) continue;
            if (!dimensions.contains(data.dimension())) dimensions.add(data.dimension());
        }
        return dimensions;
    }

    /**
     * Consumes the list: it clears the first dimension, and the success callback recurses with the
     * rest, so dimensions are cleared one after another. An empty list runs done, and the first
     * failure runs failed and stops the chain. Callers must pass a list that can be modified.
     */
    private void clearIslandAreas(Island island, List<IslandDimension> dimensions, Runnable done, Runnable failed) {
        if (dimensions.isEmpty()) { done.run(); return; }
        IslandDimension dimension = dimensions.removeFirst();
        clearIslandArea(island, dimension, () -> clearIslandAreas(island, dimensions, done, failed), failed, true);
    }
}
