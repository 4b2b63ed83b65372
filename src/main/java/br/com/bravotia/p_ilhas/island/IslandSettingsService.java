/*
 * Resolves per-island boolean settings from defaults loaded out of settings.yml, per-setting
 * permission nodes and island overrides. Turning water or lava flow on starts a repeating
 * main-thread task that walks every block of the island's generated dimensions and re-places that
 * fluid so it flows again. There is one task per island and fluid pair, tracked in
 * fluidRefreshTasks, so a new request cancels the previous one. reload must run first, or every
 * default lookup returns its fallback.
 */
package br.com.bravotia.p_ilhas.island;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class IslandSettingsService {

    private final P_Ilhas plugin;
    /**
     * Maps a lowercased setting id to its default. Insertion order follows the config and is the
     * order applyDefaultSettings uses.
     */
    private final Map<String, Boolean> defaults = new LinkedHashMap<>();
    private final Map<String, BukkitTask> fluidRefreshTasks = new ConcurrentHashMap<>();

    public IslandSettingsService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * The settings section overrides the legacy defaults section and falls back to it when an
     * entry has no default key: legacy PVP: true with a settings entry pvp that has no default
     * gives pvp true.
     */
    public void reload() {
        defaults.clear();
        ConfigurationSection legacyDefaults = plugin.getConfigService().get("settings.yml").getConfigurationSection("defaults");
        if (legacyDefaults != null) {
            for (String id : legacyDefaults.getKeys(false)) {
                defaults.put(id.toLowerCase(Locale.ROOT), legacyDefaults.getBoolean(id, false));
            }
        }
        ConfigurationSection settings = plugin.getConfigService().get("settings.yml").getConfigurationSection("settings");
        if (settings != null) {
            for (String id : settings.getKeys(false)) {
                defaults.put(id.toLowerCase(Locale.ROOT), settings.getBoolean(id + ".default", defaults.getOrDefault(id.toLowerCase(Locale.ROOT), false)));
            }
        }
    }

    public String permission(String id) {
        if (id == null || id.isBlank()) return "";
        String normalized = id.toLowerCase(Locale.ROOT);
        // Each setting may name its own node; otherwise the node is the fixed prefix plus the
        // lowercased id.
        return plugin.getConfigService().get("settings.yml").getString("settings." + normalized + ".permission", "pilhas.settings.flag." + normalized);
    }

    public boolean canChange(Player player, String id) {
        if (player == null) return false;
        String permission = permission(id);
        // A blank node lets any player change the setting.
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    public boolean getSettingDefault(String id) {
        return getSettingDefault(id, false);
    }

    public boolean getSettingDefault(String id, boolean fallback) {
        if (id == null || id.isBlank()) return fallback;
        return defaults.getOrDefault(id.toLowerCase(Locale.ROOT), fallback);
    }

    public boolean value(Island island, String id) {
        return value(island, id, false);
    }

    public boolean value(Island island, String id, boolean fallback) {
        boolean def = getSettingDefault(id, fallback);
        // Resolution order is the island's value, then the configured default, then fallback.
        return island == null ? def : island.setting(id, def);
    }

    public void applyRuntimeChange(Island island, String id, boolean enabled) {
        // Only turning a flow setting on triggers a refresh; turning it off does nothing here.
        if (island == null || id == null || !enabled) return;
        String normalized = id.toLowerCase(Locale.ROOT);
        if (normalized.equals("water_flow")) restartFluidPhysics(island, Material.WATER);
        else if (normalized.equals("lava_flow")) restartFluidPhysics(island, Material.LAVA);
    }

    private void restartFluidPhysics(Island island, Material fluid) {
        String taskKey = island.getId() + ":" + fluid.name();
        BukkitTask previous = fluidRefreshTasks.remove(taskKey);
        if (previous != null) previous.cancel();

        List<FluidScan> scans = new ArrayList<>();
        for (IslandDimensionData data : island.getDimensions().values()) {
            if (data == null || !data.generated() || data.worldName() == null) continue;
            World world = Bukkit.getWorld(data.worldName());
            if (world != null) scans.add(new FluidScan(world, island));
        }
        if (scans.isEmpty()) return;

        // At least 1000, and by default 12000, block positions per tick, shared by all dimensions
        // of this island.
        int perTick = Math.max(1000, plugin.getConfig().getInt("settings_runtime.fluid_refresh_blocks_per_tick", 12000));
        boolean loadedOnly = plugin.getConfig().getBoolean("settings_runtime.fluid_refresh_loaded_chunks_only", true);
        BukkitTask task = new BukkitRunnable() {
            int scanIndex;

            @Override
            public void run() {
                int processed = 0;
                while (processed < perTick && scanIndex < scans.size()) {
                    FluidScan scan = scans.get(scanIndex);
                    // A false return means that scan has finished; the loop moves to the next
                    // dimension without charging the budget.
                    if (!scan.advance(fluid, loadedOnly)) {
                        scanIndex++;
                        continue;
                    }
                    processed++;
                }
                if (scanIndex >= scans.size()) {
                    cancel();
                    fluidRefreshTasks.remove(taskKey);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
        fluidRefreshTasks.put(taskKey, task);
    }

    /**
     * Cursor over the island's horizontal bounds, widened by one block on each side, across the
     * world's full height. It visits one position per advance call.
     */
    private static final class FluidScan {
        private final World world;
        private final int minX;
        private final int maxX;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;
        private int x;
        private int y;
        private int z;
        private boolean finished;

        private FluidScan(World world, Island island) {
            this.world = world;
            this.minX = island.minBlockX() - 1;
            this.maxX = island.maxBlockX() + 1;
            this.minY = world.getMinHeight();
            this.maxY = world.getMaxHeight() - 1;
            this.minZ = island.minBlockZ() - 1;
            this.maxZ = island.maxBlockZ() + 1;
            this.x = minX;
            this.y = minY;
            this.z = minZ;
        }

        private boolean advance(Material fluid, boolean loadedOnly) {
            if (finished) return false;
            if (loadedOnly && !world.isChunkLoaded(x >> 4, z >> 4)) {
                // Setting y to maxY lets the increment below move straight to the next column, so
                // an unloaded column costs one step.
                y = maxY;
            } else {
                Block block = world.getBlockAt(x, y, z);
                if (block.getType() == fluid) {
                    // Clearing to air without physics and then restoring the saved data with
                    // physics makes the server re-evaluate the fluid. The six neighbours are then
                    // force-updated so adjacent blocks react too.
                    BlockData original = block.getBlockData().clone();
                    block.setType(Material.AIR, false);
                    block.setBlockData(original, true);
                    for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN)) {
                        Block relative = block.getRelative(face);
                        relative.getState().update(true, true);
                    }
                }
            }
            y++;
            if (y > maxY) {
                y = minY;
                z++;
            }
            if (z > maxZ) {
                z = minZ;
                x++;
            }
            if (x > maxX) finished = true;
            // Also returns false right after the last position is visited, which is when the
            // caller moves on.
            return !finished;
        }
    }

    public void applyDefaultSettings(Island island) {
        if (island == null) return;
        // putIfAbsent keeps any value the island already has.
        for (Map.Entry<String, Boolean> entry : defaults.entrySet()) island.getSettings().putIfAbsent(entry.getKey(), entry.getValue());
        // public_island wins. When it is unset, the visitors setting is used, and then true.
        island.setPublicIsland(value(island, "public_island", value(island, "visitors", true)));
    }
}
