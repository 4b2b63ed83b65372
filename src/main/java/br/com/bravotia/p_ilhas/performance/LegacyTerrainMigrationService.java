/*
 * Clears every non-air block in one chunk of a managed world, spreading the work across ticks,
 * with one migration at a time. start checks the config flag, any running migration, world
 * ownership and island overlap, then loads the chunk through ChunkOperationService. The load
 * callback rejects chunks that already carry the marker, hold players or have tile entities;
 * otherwise it stores the chunk and starts a per-tick timer. tick removes blocks layer by layer
 * from the minimum height upward within section, block and time budgets. It cancels if a player
 * enters or an island overlaps the chunk, and finish marks the chunk and reports. The fields form
 * a shared cursor that clearState resets.
 */
package br.com.bravotia.p_ilhas.performance;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class LegacyTerrainMigrationService {

    private final P_Ilhas plugin;
    /**
     * Marker byte written into the chunk's persistent data, so a processed chunk is refused by
     * later starts.
     */
    private final NamespacedKey processedKey;
    private BukkitTask task;
    /**
     * Non-null only while a migration is running.
     */
    private Chunk chunk;
    private int y;
    private long blocks;
    /**
     * Index 0..255 of the next column within the current layer.
     */
    private int columnOffset;
    private CommandSender sender;

    public LegacyTerrainMigrationService(P_Ilhas plugin) {
        this.plugin = plugin;
        this.processedKey = new NamespacedKey(plugin, "legacy_terrain_processed");
    }

    public void start(CommandSender sender, World world, int chunkX, int chunkZ) {
        if (!plugin.getConfig().getBoolean("performance.legacy-terrain-migration.enabled", false)) {
            sender.sendMessage("§cA migração está desativada em performance.legacy-terrain-migration.enabled.");
            return;
        }
        // A stored task, chunk or sender means a migration is already active or its chunk is loading.
        if (task != null || chunk != null || this.sender != null) {
            sender.sendMessage("§eJá existe uma migração em andamento: " + status());
            return;
        }
        if (!plugin.getDimensionService().isManagedWorld(world)) {
            sender.sendMessage("§cEsse mundo não pertence ao P_Ilhas.");
            return;
        }
        if (intersectsIsland(world, chunkX, chunkZ)) {
            sender.sendMessage("§cRecusado: o chunk cruza uma área válida de ilha.");
            return;
        }

        // The sender is stored before the asynchronous load, so a second start made during loading
        // sees it and is refused.
        this.sender = sender;
        // The load passes generate=false, so it does not ask for the chunk to be generated.
        plugin.getChunkOperationService().load(world, chunkX, chunkZ, false).whenComplete((loaded, error) -> {
            if (error != null) {
                sender.sendMessage("§cNão foi possível carregar o chunk: " + error.getMessage());
                clearState();
                return;
            }
            if (loaded.getPersistentDataContainer().has(processedKey, PersistentDataType.BYTE)) {
                sender.sendMessage("§eEsse chunk já foi tratado anteriormente.");
                clearState();
                return;
            }
            // Chunks with any tile entity are refused outright, so no block entity is ever
            // removed.
            if (hasPlayers(loaded) || loaded.getTileEntities().length > 0) {
                sender.sendMessage("§cRecusado: há jogador ou bloco com inventário/dados no chunk.");
                clearState();
                return;
            }

            chunk = loaded;
            // The cursor starts at the bottom of the world, at column 0.
            y = world.getMinHeight();
            blocks = 0L;
            columnOffset = 0;
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
            sender.sendMessage("§aMigração segura iniciada para " + world.getName() + " [" + chunkX + ", " + chunkZ + "].");
        });
    }

    private void tick() {
        if (chunk == null || !plugin.isEnabled() || hasPlayers(chunk)
                || intersectsIsland(chunk.getWorld(), chunk.getX(), chunk.getZ())) {
            cancel("Migração cancelada por mudança de segurança na área.");
            return;
        }
        // sections is clamped to 1..4, and each section covers 16 layers. From y=-64 with 1
        // section, endY is -48. At the default 2048 blocks per tick, the block limit stops the
        // loop after 8 layers first.
        int sections = Math.max(1, Math.min(4,
                plugin.getConfig().getInt("performance.legacy-terrain-migration.sections-per-tick", 1)));
        int endY = Math.min(chunk.getWorld().getMaxHeight(), y + (sections * 16));
        // The block limit is at least 256, so each tick can finish at least one full layer.
        int maxBlocks = Math.max(256, plugin.getConfig().getInt("performance.max-blocks-per-tick", 2048));
        // The time budget has a minimum of 1 ms and is converted to nanoseconds.
        long budget = Math.max(1L, plugin.getConfig().getLong("performance.max-main-thread-time-ms", 2L)) * 1_000_000L;
        long started = System.nanoTime();
        int handled = 0;

        while (y < endY && handled < maxBlocks && System.nanoTime() - started < budget) {
            // columnOffset walks the 16x16 columns of the current layer before moving up one y
            int x = columnOffset & 15;
            // The offset splits into x = offset & 15 and z = offset >> 4, so 37 gives x=5, z=2.
            int z = columnOffset >> 4;
            Material type = chunk.getBlock(x, y, z).getType();
            if (!type.isAir()) {
                // Passing false applies no physics, so neighbouring blocks get no updates while
                // the chunk is emptied.
                chunk.getBlock(x, y, z).setType(Material.AIR, false);
                blocks++;
            }
            handled++;
            columnOffset++;
            if (columnOffset >= 256) {
                columnOffset = 0;
                y++;
            }
        }

        // endY never exceeds the max height, so y eventually reaches it and the migration
        // finishes.
        if (y >= chunk.getWorld().getMaxHeight()) finish();
    }

    private void finish() {
        // The marker is written by default. When this setting is off, the same chunk can be
        // migrated again.
        if (plugin.getConfig().getBoolean("performance.legacy-terrain-migration.mark-processed-chunks", true)) {
            chunk.getPersistentDataContainer().set(processedKey,
                    PersistentDataType.BYTE, (byte) 1);
        }
        if (sender != null) {
            sender.sendMessage("§aMigração concluída. Blocos removidos: " + blocks + ".");
        }
        clearState();
    }

    /**
     * Public entry for stopping a run. A message is sent only when a sender is stored.
     */
    public void cancel(String reason) {
        if (sender != null && reason != null) sender.sendMessage("§e" + reason);
        clearState();
    }

    public String status() {
        if (chunk == null) return "nenhuma migração ativa";
        return chunk.getWorld().getName() + " [" + chunk.getX() + ", " + chunk.getZ() + "] y=" + y + " blocos=" + blocks;
    }

    private boolean intersectsIsland(World world, int chunkX, int chunkZ) {
        // Block bounds of the chunk: chunkX 3 covers x 48..63.
        int minX = chunkX << 4;
        int maxX = minX + 15;
        int minZ = chunkZ << 4;
        int maxZ = minZ + 15;
        for (Island island : plugin.getIslandManager().getIslands()) {
            // An island only counts if one of its dimensions names this world, compared ignoring
            // case.
            boolean inWorld = island.getDimensions().values().stream()
                    .anyMatch(data -> data != null && data.worldName().equalsIgnoreCase(world.getName()));
            if (!inWorld) continue;
            // Inclusive bounding-box overlap on the X and Z axes.
            if (maxX >= island.minBlockX() && minX <= island.maxBlockX()
                    && maxZ >= island.minBlockZ() && minZ <= island.maxBlockZ()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPlayers(Chunk chunk) {
        for (Player player : chunk.getWorld().getPlayers()) {
            // Shifting a block coordinate right by 4 gives its chunk coordinate and floors
            // negative values, so block -1 lies in chunk -1.
            if (player.getLocation().getBlockX() >> 4 == chunk.getX()
                    && player.getLocation().getBlockZ() >> 4 == chunk.getZ()) return true;
        }
        return false;
    }

    /**
     * y and columnOffset are left as they are, because start resets them before the next run.
     */
    private void clearState() {
        if (task != null) task.cancel();
        task = null;
        chunk = null;
        sender = null;
        blocks = 0L;
    }
}
