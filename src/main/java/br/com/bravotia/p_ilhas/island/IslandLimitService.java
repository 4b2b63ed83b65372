/*
 * Keeps per-island counts of hopper and spawner blocks. increment and decrement adjust the counts
 * live, and queued recounts rebuild them by scanning the island's blocks. One repeating
 * main-thread timer works through the recount queue, scanning a bounded number of blocks per tick
 * within a time budget. Each recount walks one ScanRegion per generated dimension through an
 * ActiveRecount, and only a scan that neither failed nor went stale replaces the live counts. The
 * sets recountingIslands and queuedRecounts and the activeRecount field are shared by the queue
 * methods, cancellation and the timer, so clear and cancelRecount remove an island from all of
 * them.
 */
package br.com.bravotia.p_ilhas.island;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.scheduler.BukkitTask;

public class IslandLimitService {

    private final P_Ilhas plugin;
    private final Map<UUID, Integer> hopperCounts = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> spawnerCounts = new ConcurrentHashMap<>();
    /**
     * FIFO of island ids waiting for a scan; queuedRecounts mirrors it for status lookups.
     */
    private final Queue<UUID> pendingRecounts = new ArrayDeque<>();
    private final Set<UUID> queuedRecounts = ConcurrentHashMap.newKeySet();
    /**
     * Ids that are queued or being scanned; it is the dedupe guard, so an island is enqueued at
     * most once until its scan ends or is cancelled.
     */
    private final Set<UUID> recountingIslands = ConcurrentHashMap.newKeySet();
    /**
     * Null while no timer is scheduled; startQueue checks it so it never starts a second timer.
     */
    private BukkitTask recountTask;
    private ActiveRecount activeRecount;

    public IslandLimitService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void rebuildAll() {
        queueRebuildAll();
    }

    /**
     * Drops all counts, so hopperCount and spawnerCount read 0 until each island's scan completes.
     * A timer that is already running stays in place and picks up the new queue once activeRecount
     * is null.
     */
    public void queueRebuildAll() {
        hopperCounts.clear();
        spawnerCounts.clear();
        pendingRecounts.clear();
        queuedRecounts.clear();
        recountingIslands.clear();
        activeRecount = null;
        for (Island island : plugin.getIslandManager().getIslands()) queueRecount(island);
        startQueue();
    }

    public void queueRecount(Island island) {
        // The add fails when the island is already queued or being scanned, so repeated requests
        // do nothing.
        if (island == null || !recountingIslands.add(island.getId())) return;
        queuedRecounts.add(island.getId());
        pendingRecounts.offer(island.getId());
        startQueue();
    }

    public void recount(Island island) {
        queueRecount(island);
    }

    public void increment(Island island, Material type) {
        if (type == Material.HOPPER) hopperCounts.merge(island.getId(), 1, Integer::sum);
        if (type == Material.SPAWNER) spawnerCounts.merge(island.getId(), 1, Integer::sum);
    }

    public void decrement(Island island, Material type) {
        // A missing entry counts as 0 and the result is clamped, so decrementing 0 stores 0 rather
        // than -1.
        if (type == Material.HOPPER) hopperCounts.compute(island.getId(), (ignored, value) -> Math.max(0, (value == null ? 0 : value) - 1));
        if (type == Material.SPAWNER) spawnerCounts.compute(island.getId(), (ignored, value) -> Math.max(0, (value == null ? 0 : value) - 1));
        // A recount already running for this island may have scanned the removed block, so its
        // totals are outdated.
        if (activeRecount != null && activeRecount.islandId.equals(island.getId())) activeRecount.stale = true;
    }

    public int hopperCount(Island island) {
        return hopperCounts.getOrDefault(island.getId(), 0);
    }

    public int spawnerCount(Island island) {
        return spawnerCounts.getOrDefault(island.getId(), 0);
    }

    public void clear(Island island) {
        if (island == null) return;
        hopperCounts.remove(island.getId());
        spawnerCounts.remove(island.getId());
        recountingIslands.remove(island.getId());
        queuedRecounts.remove(island.getId());
        pendingRecounts.removeIf(id -> id.equals(island.getId()));
        // Unlike cancelRecount, this also forgets the stored counts. Dropping activeRecount makes
        // the timer take the next queued island on its next pass.
        if (activeRecount != null && activeRecount.islandId.equals(island.getId())) activeRecount = null;
    }

    public boolean isRecounting(Island island) {
        return island != null && recountingIslands.contains(island.getId());
    }

    /**
     * Returns false when the island had no queued or running recount.
     */
    public boolean cancelRecount(Island island) {
        if (island == null || !recountingIslands.remove(island.getId())) return false;
        queuedRecounts.remove(island.getId());
        pendingRecounts.removeIf(id -> id.equals(island.getId()));
        if (activeRecount != null && activeRecount.islandId.equals(island.getId())) activeRecount = null;
        return true;
    }

    public String recountStatus(Island island) {
        if (island == null) return "ilha não encontrada";
        if (activeRecount != null && activeRecount.islandId.equals(island.getId())) return "em processamento";
        // The active check comes first because nextRecount has already removed the scanned island
        // from both queues.
        if (queuedRecounts.contains(island.getId()) || pendingRecounts.contains(island.getId())) return "na fila";
        return "inativa";
    }

    /**
     * Once recountTask is null, the next queueRecount starts a fresh timer.
     */
    public void cancelQueuedTasks() {
        if (recountTask != null) {
            recountTask.cancel();
            recountTask = null;
        }
        pendingRecounts.clear();
        queuedRecounts.clear();
        recountingIslands.clear();
        activeRecount = null;
    }

    private void startQueue() {
        if (recountTask != null) return;
        // The block budget is read once per timer start and is never below 256, so a configured
        // 100 becomes 256. The main config setting wins, and limits.yml only supplies its default.
        int configuredBlocksPerTick = Math.max(256, plugin.getConfig().getInt("performance.max-blocks-per-tick", plugin.getConfigService().get("limits.yml").getInt("limits.recount.blocks_per_tick", 2048)));
        recountTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            int remaining = configuredBlocksPerTick;
            long started = System.nanoTime();
            // The time budget is re-read every tick, is at least 1 ms and is converted to
            // nanoseconds: the default 2 ms gives 2,000,000 ns.
            long timeBudget = Math.max(1L, plugin.getConfig().getLong("performance.max-main-thread-time-ms", 2L)) * 1_000_000L;
            while (remaining > 0 && System.nanoTime() - started < timeBudget) {
                if (activeRecount == null) {
                    activeRecount = nextRecount();
                    if (activeRecount == null) {
                        // Nothing is left to scan, so the timer stops itself; a later queueRecount
                        // starts a new one.
                        recountTask.cancel();
                        recountTask = null;
                        return;
                    }
                }
                int processed = activeRecount.process(Math.max(1, remaining));
                // No progress and not finished means the scan is waiting on a chunk load, so the
                // rest of this tick is given up.
                if (processed <= 0 && !activeRecount.finished()) return;
                remaining -= processed;
                if (activeRecount.finished()) {
                    // A failed recount leaves the previous counts untouched. An outdated recount
                    // keeps the live counts and is queued again.
                    if (!activeRecount.failed && !activeRecount.stale) {
                        hopperCounts.put(activeRecount.islandId, activeRecount.hoppers);
                        spawnerCounts.put(activeRecount.islandId, activeRecount.spawners);
                    }
                    // Removed before the requeue below so that queueRecount's dedupe check lets
                    // the island back in.
                    recountingIslands.remove(activeRecount.islandId);
                    if (!activeRecount.failed && activeRecount.stale) plugin.getIslandManager().getIsland(activeRecount.islandId).ifPresent(this::queueRecount);
                    activeRecount = null;
                }
            }
        }, 1L, 1L);
    }

    /**
     * Polls ids until one yields at least one scannable region. Ids of islands that are no longer
     * known are dropped, and islands with no generated dimension in a loaded world get counts of 0
     * without a scan.
     */
    private ActiveRecount nextRecount() {
        while (!pendingRecounts.isEmpty()) {
            UUID islandId = pendingRecounts.poll();
            if (islandId == null) continue;
            queuedRecounts.remove(islandId);
            Island island = plugin.getIslandManager().getIsland(islandId).orElse(null);
            if (island == null) {
                recountingIslands.remove(islandId);
                continue;
            }
            island.getDimensionData(IslandDimension.OVERWORLD);
            List<ScanRegion> regions = new ArrayList<>();
            int minYOffset = plugin.getConfigService().get("limits.yml").getInt("limits.recount.min_y_offset", -20);
            int maxYOffset = plugin.getConfigService().get("limits.yml").getInt("limits.recount.max_y_offset", 80);
            boolean skipUnloadedChunks = plugin.getConfigService().get("limits.yml").getBoolean("limits.recount.skip_unloaded_chunks", true);
            for (IslandDimensionData data : island.getDimensions().values()) {
                if (data == null || !data.generated()) continue;
                Location center = island.centerForDimension(data.dimension()).toLocation();
                if (center == null || center.getWorld() == null) continue;
                World world = center.getWorld();
                // The vertical range is the center height plus the configured offsets, clamped to
                // the world: center Y 64 with the defaults -20 and 80 gives 44 to 144.
                int minY = Math.max(world.getMinHeight(), center.getBlockY() + minYOffset);
                int maxY = Math.min(world.getMaxHeight() - 1, center.getBlockY() + maxYOffset);
                // Skips a dimension when clamping leaves an empty range, for example when the
                // offsets put minY above the world top.
                if (minY > maxY) continue;
                regions.add(new ScanRegion(world, island.minBlockX(), island.maxBlockX(), island.minBlockZ(), island.maxBlockZ(), minY, maxY, skipUnloadedChunks));
            }
            if (!regions.isEmpty()) return new ActiveRecount(islandId, regions);
            recountingIslands.remove(islandId);
            hopperCounts.put(islandId, 0);
            spawnerCounts.put(islandId, 0);
        }
        return null;
    }

    /**
     * Runs one island's regions in order and totals their counts. The totals are valid only once
     * finished is true and failed is false.
     */
    private final class ActiveRecount {
        private final UUID islandId;
        private final Queue<ScanRegion> regions;
        private ScanRegion current;
        private int hoppers;
        private int spawners;
        private boolean finished;
        private boolean failed;
        /**
         * Set by decrement when a block was removed while this scan was running.
         */
        private boolean stale;

        private ActiveRecount(UUID islandId, List<ScanRegion> regions) {
            this.islandId = islandId;
            this.regions = new ArrayDeque<>(regions);
            this.current = this.regions.poll();
            this.finished = this.current == null;
        }

        /**
         * Spends up to budget block steps across successive regions and returns how many were
         * used. A return of 0 with finished false means the current region is waiting on a chunk.
         * A failed region ends the whole recount without adding its counts.
         */
        private int process(int budget) {
            int processed = 0;
            while (processed < budget && !finished) {
                int used = current.process(Math.max(1, budget - processed));
                if (used <= 0 && !current.finished()) return processed;
                processed += used;
                if (current.finished()) {
                    if (current.failed) {
                        failed = true;
                        finished = true;
                        return processed;
                    }
                    hoppers += current.hoppers;
                    spawners += current.spawners;
                    current = regions.poll();
                    finished = current == null;
                }
            }
            return processed;
        }

        private boolean finished() { return finished; }
    }

    /**
     * Walks one box of blocks column by column, with y fastest, then z, then x. The position
     * fields persist between calls, so a scan resumes where the last budget ran out.
     */
    private final class ScanRegion {
        private final World world;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final int minY;
        private final int maxY;
        private final boolean skipUnloadedChunks;
        private int x;
        private int z;
        private int y;
        private int hoppers;
        private int spawners;
        private boolean finished;
        private boolean failed;
        private boolean awaitingChunk;
        /**
         * Chunks whose load failed, keyed by packed chunk coordinates, are skipped rather than
         * requested again.
         */
        private final Set<Long> failedChunks = new HashSet<>();

        private ScanRegion(World world, int minX, int maxX, int minZ, int maxZ, int minY, int maxY, boolean skipUnloadedChunks) {
            this.world = world;
            this.x = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.z = minZ;
            this.maxZ = maxZ;
            this.minY = minY;
            this.maxY = maxY;
            this.y = minY;
            this.skipUnloadedChunks = skipUnloadedChunks;
        }

        /**
         * Returns the number of block positions consumed. Skipped columns count in full, so
         * unloaded areas still use up the budget.
         */
        private int process(int budget) {
            if (awaitingChunk) return 0;
            int processed = 0;
            while (processed < budget && !finished) {
                // The arithmetic shift rounds down to the chunk coordinate: x = -1 maps to chunk
                // -1 and x = 17 to chunk 1.
                int chunkX = x >> 4;
                int chunkZ = z >> 4;
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    // chunkX goes into the upper 32 bits and chunkZ into the lower 32, masked to
                    // stop sign extension: chunk (2, -1) packs to 0x00000002FFFFFFFF.
                    long packed = ((long) chunkX << 32) ^ ((long) chunkZ & 0xFFFFFFFFL);
                    if (skipUnloadedChunks || failedChunks.contains(packed)) {
                        // Skip the rest of this column without loading the chunk.
                        processed += Math.max(1, maxY - y + 1);
                        // With y at 44 and maxY 144 this charges 101 blocks. Moving y past maxY
                        // makes advance go to the next column.
                        y = maxY + 1;
                    } else {
                        awaitingChunk = true;
                        // The callback always clears the wait. After a load the next call finds
                        // the chunk loaded and scans it; a load error fails the region.
                        plugin.getChunkOperationService().load(world, chunkX, chunkZ, false).whenComplete((chunk, error) -> {
                            awaitingChunk = false;
                            if (error != null) {
                                failedChunks.add(packed);
                                failed = true;
                                finished = true;
                            }
                        });
                        // Returns what was done so far; awaitingChunk makes every call return 0
                        // until the callback runs.
                        return processed;
                    }
                } else {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() == Material.HOPPER) hoppers++;
                    if (block.getState() instanceof CreatureSpawner) spawners++;
                    processed++;
                    y++;
                }
                advance();
            }
            return processed;
        }

        /**
         * Rolls over only once y passes maxY. finished is set after the last x column, so x from 0
         * to 15 ends when x becomes 16.
         */
        private void advance() {
            if (y <= maxY) return;
            y = minY;
            z++;
            if (z <= maxZ) return;
            z = minZ;
            x++;
            if (x > maxX) finished = true;
        }

        private boolean finished() { return finished; }
    }
}
