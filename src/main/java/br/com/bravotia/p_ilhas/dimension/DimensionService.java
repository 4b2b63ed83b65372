/*
 * Maps each island dimension to a configured world and loads or creates those worlds with a void
 * generator. It also manages per-island dimension data: creating defaults, unlocking against a
 * permission and cost, generating through a schematic paste, and teleporting. reload must run
 * first, because enabled stays false until then and only the overworld counts as enabled. teleport
 * chains these steps: it builds data, unlocks if locked, and generates when the area is not
 * generated or the home is unusable. A successful generation calls teleport again. Each state
 * change is saved through saveIslandCritical and reverted in memory when that save fails.
 */
package br.com.bravotia.p_ilhas.dimension;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.generator.VoidWorldGenerator;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.util.LocationData;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;

public class DimensionService {
    private final P_Ilhas plugin;
    /**
     * Both sets hold lowercase world names: the first keeps the creation-disabled warning to once
     * per world, and the second stops duplicate startup retries from being scheduled.
     */
    private final Set<String> warnedDisabledWorldCreation = ConcurrentHashMap.newKeySet();
    private final Set<String> queuedStartupWorldLoads = ConcurrentHashMap.newKeySet();
    private boolean enabled;

    public DimensionService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("dimensions.enabled", true);
    }

    public void ensureWorlds() {
        // With the system disabled only the overworld is prepared; otherwise every dimension whose
        // isEnabled check passes.
        if (!enabled) { ensureWorld(IslandDimension.OVERWORLD); return; }
        for (IslandDimension dimension : IslandDimension.values()) if (isEnabled(dimension)) ensureWorld(dimension);
    }

    /**
     * Order of cases: an already loaded world gets its settings reapplied and is returned; an
     * existing folder is loaded; otherwise the world is created only if config allows. Returns
     * null when creation is disabled or was deferred until after startup.
     */
    public World ensureWorld(IslandDimension dimension) {
        String name = worldName(dimension);
        World world = Bukkit.getWorld(name);
        boolean existing = worldFolder(name).exists();
        if (world != null) {
            applyWorldSettings(world);
            return world;
        }

        if (existing) {
            world = loadWorld(name, dimension);
            if (world != null) applyWorldSettings(world);
            return world;
        }

        // A criacao automatica de mundos ausentes pode ser desativada na configuracao.
        if (!createWorldsIfMissing()) {
            warnWorldCreationDisabled(name);
            return null;
        }

        world = loadWorld(name, dimension);
        if (world != null) applyWorldSettings(world);
        return world;
    }

    private World loadWorld(String name, IslandDimension dimension) {
        WorldCreator creator = new WorldCreator(name);
        creator.generator(new VoidWorldGenerator());
        creator.generateStructures(false);
        creator.environment(environment(dimension));
        // The same configured seed (default 0) is used for every dimension world.
        creator.seed(plugin.getConfig().getLong("dimensions.generation.seed", 0L));

        try {
            return creator.createWorld();
        } catch (IllegalStateException exception) {
            // Only an IllegalStateException whose message contains "STARTUP" in any case is
            // deferred; any other one is rethrown to the caller.
            if (isStartupWorldCreationException(exception)) {
                queueWorldLoadAfterStartup(name, dimension);
                return null;
            }
            throw exception;
        }
    }

    private boolean isStartupWorldCreationException(IllegalStateException exception) {
        String message = exception.getMessage();
        return message != null && message.toUpperCase(java.util.Locale.ROOT).contains("STARTUP");
    }

    private void queueWorldLoadAfterStartup(String name, IslandDimension dimension) {
        String key = name.toLowerCase(java.util.Locale.ROOT);
        // If a retry for this world is already pending, nothing is scheduled or logged again.
        if (!queuedStartupWorldLoads.add(key)) return;
        plugin.getLogger().warning("O Paper ainda esta em STARTUP e bloqueou a criacao/carregamento do mundo '" + name + "'. Tentando novamente no proximo tick.");
        // One tick later the key is removed before retrying, so a new startup failure can queue
        // again; the retry therefore repeats each tick while creation keeps failing this way, and
        // stops if the plugin is disabled.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            queuedStartupWorldLoads.remove(key);
            if (plugin.isEnabled()) ensureWorld(dimension);
        }, 1L);
    }

    private void applyWorldSettings(World world) {
        boolean keepSpawnLoaded = plugin.getConfig().getBoolean("dimensions.generation.keep_spawn_loaded", false);
        // Spawn chunk radius 2 keeps spawn chunks loaded, while 0 lets them unload.
        world.setGameRule(GameRule.SPAWN_CHUNK_RADIUS, keepSpawnLoaded ? 2 : 0);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, true);
        world.setDifficulty(configuredDifficulty());
    }

    private boolean createWorldsIfMissing() {
        return plugin.getConfig().getBoolean("dimensions.generation.create_worlds_if_missing", true);
    }

    private File worldFolder(String worldName) { return new File(Bukkit.getWorldContainer(), worldName); }

    private void warnWorldCreationDisabled(String worldName) {
        if (!warnedDisabledWorldCreation.add(worldName.toLowerCase(java.util.Locale.ROOT))) return;
        plugin.getLogger().warning("O mundo '" + worldName + "' nao existe e a criacao automatica esta desativada "
                + "em dimensions.generation.create_worlds_if_missing=false. O mundo nao sera criado automaticamente.");
    }

    private Difficulty configuredDifficulty() {
        // An unknown name falls back to NORMAL and logs the warning on every call, since settings
        // are reapplied each time ensureWorld finds the world.
        String raw = plugin.getConfig().getString("world.difficulty", "NORMAL");
        try { return Difficulty.valueOf(raw.toUpperCase(java.util.Locale.ROOT)); }
        catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Dificuldade invalida em world.difficulty: " + raw + ". Usando NORMAL.");
            return Difficulty.NORMAL;
        }
    }

    public boolean isSystemEnabled() { return enabled; }
    /**
     * The overworld is always enabled; other dimensions need both the system flag and their own
     * flag, which defaults to true.
     */
    public boolean isEnabled(IslandDimension dimension) { return dimension == IslandDimension.OVERWORLD || enabled && plugin.getConfig().getBoolean("dimensions." + dimension.configKey() + ".enabled", true); }

    public String worldName(IslandDimension dimension) {
        // The overworld name falls back first to world.name and then to "ilhas"; other dimensions
        // default to "P_Ilhas_" plus their config key.
        if (dimension == IslandDimension.OVERWORLD) return plugin.getConfig().getString("dimensions.overworld.world", plugin.getConfig().getString("world.name", "ilhas"));
        return plugin.getConfig().getString("dimensions." + dimension.configKey() + ".world", "P_Ilhas_" + dimension.configKey());
    }

    public World.Environment environment(IslandDimension dimension) {
        String configured = plugin.getConfig().getString("dimensions." + dimension.configKey() + ".environment", dimension.environment().name());
        // An unrecognized environment name falls back to the dimension's built-in environment
        // without a warning.
        try { return World.Environment.valueOf(configured.toUpperCase(java.util.Locale.ROOT)); } catch (IllegalArgumentException ignored) { return dimension.environment(); }
    }

    public String defaultBiome(IslandDimension dimension) {
        return plugin.getConfig().getString("dimensions." + dimension.configKey() + ".default_biome", dimension == IslandDimension.NETHER ? "nether_wastes" : dimension == IslandDimension.END ? "end_highlands" : "plains");
    }

    public String defaultSchematic(IslandDimension dimension) {
        return plugin.getConfig().getString("dimensions." + dimension.configKey() + ".default_schematic", dimension == IslandDimension.NETHER ? "nether" : dimension == IslandDimension.END ? "end" : "classic");
    }

    public Location generationCenter(World world, Island island, IslandDimension dimension) {
        if (world == null || island == null || dimension == null) return null;
        double fallbackY = island.getCenter().y();
        double y = plugin.getConfig().getDouble("dimensions." + dimension.configKey() + ".generation_y", fallbackY);
        // Keeps Y at least 8 blocks inside the world's height range; with min -64, max 320 and
        // configured 400, Y becomes 312.
        y = Math.max(world.getMinHeight() + 8.0D, Math.min(world.getMaxHeight() - 8.0D, y));
        return new Location(world, island.getCenter().x(), y, island.getCenter().z(), 0.0F, 0.0F);
    }

    public boolean isManagedWorld(World world) { return world != null && isManagedWorld(world.getName()); }
    public boolean isManagedWorld(String worldName) {
        if (worldName == null || worldName.isBlank()) return false;
        // Compares case-insensitively against every dimension's configured name, including
        // dimensions that are disabled.
        for (IslandDimension dimension : IslandDimension.values()) if (worldName.equalsIgnoreCase(worldName(dimension))) return true;
        return false;
    }

    public IslandDimension dimensionAt(World world) {
        if (world == null) return IslandDimension.OVERWORLD;
        // Any world not matching a configured name, or a null world, reports OVERWORLD, so this
        // method alone cannot tell an unmanaged world apart.
        for (IslandDimension dimension : IslandDimension.values()) if (world.getName().equalsIgnoreCase(worldName(dimension))) return dimension;
        return IslandDimension.OVERWORLD;
    }
    public IslandDimension dimensionAt(Location location) { return location == null ? IslandDimension.OVERWORLD : dimensionAt(location.getWorld()); }

    /**
     * Returns existing data unchanged; otherwise builds defaults and stores them on the island
     * without saving. The overworld starts generated and unlocked, and other dimensions start
     * ungenerated and unlocked only if unlock_default is true.
     */
    public IslandDimensionData ensureData(Island island, IslandDimension dimension) {
        IslandDimensionData existing = island.getDimensionData(dimension);
        if (existing != null) return existing;
        long now = System.currentTimeMillis();
        String worldName = worldName(dimension);
        World world = Bukkit.getWorld(worldName);
        // When the world is not loaded the configured Y is used unclamped, because the world
        // height limits are not known.
        double defaultY = world == null
                ? plugin.getConfig().getDouble("dimensions." + dimension.configKey() + ".generation_y", island.getCenter().y())
                : generationCenter(world, island, dimension).getY();
        // The default home sits 2 blocks above the island center Y for this dimension.
        LocationData home = new LocationData(worldName, island.getCenter().x(), defaultY + 2.0D, island.getCenter().z(), 0.0F, 0.0F);
        boolean unlocked = dimension == IslandDimension.OVERWORLD || plugin.getConfig().getBoolean("dimensions." + dimension.configKey() + ".unlock_default", false);
        boolean generated = dimension == IslandDimension.OVERWORLD;
        IslandDimensionData data = new IslandDimensionData(dimension, worldName, home, defaultBiome(dimension), defaultSchematic(dimension), generated, unlocked, now, now);
        island.setDimensionData(data);
        return data;
    }

    public boolean setUnlocked(Island island, IslandDimension dimension, boolean unlocked) {
        if (island == null || dimension == null) return false;
        // Read straight from the map so that rollback can tell whether the entry existed before
        // ensureData created one.
        IslandDimensionData previous = island.getDimensions().get(dimension);
        IslandDimensionData source = previous == null ? ensureData(island, dimension) : previous;
        island.setDimensionData(source.withUnlocked(unlocked));
        if (plugin.getIslandManager().saveIslandCritical(island)) return true;
        // On a failed save the earlier state is restored: a freshly created entry is removed and
        // the island marked dirty, otherwise the previous data is put back.
        if (previous == null) { island.getDimensions().remove(dimension); island.markDirty(); }
        else island.setDimensionData(previous);
        return false;
    }

    public void teleport(Player player, Island island, IslandDimension dimension) {
        if (player == null || island == null) return;
        if (!isEnabled(dimension)) {
            plugin.getLanguageService().send(player, "dimension.disabled");
            return;
        }
        IslandDimensionData data = ensureData(island, dimension);
        // unlock handles the permission, payment and saving, and returns false after telling the
        // player why.
        if (!data.unlocked() && !unlock(player, island, dimension, data)) return;
        // Read again because a successful unlock replaced the stored data with a new unlocked
        // copy.
        data = ensureData(island, dimension);
        if (!data.generated()) {
            generate(player, island, dimension);
            return;
        }
        // A missing home or an unloaded world sends the player through generation instead of
        // teleporting.
        Location target = data.home() == null ? null : data.home().toLocation();
        if (target == null || target.getWorld() == null) {
            generate(player, island, dimension);
            return;
        }
        plugin.getLanguageService().send(player, "dimension.teleporting", Map.of("dimension", dimension.displayName()));
        player.teleport(target);
        plugin.getBorderService().applyBorder(player, island);
        plugin.getIslandEnterExitService().updateCurrentIsland(player, island);
    }

    public void generate(Player player, Island island, IslandDimension dimension) {
        // The operation key is "GENERATE:" plus the dimension name; every exit below, including
        // both paste callbacks, calls finishOperation to release it.
        if (!plugin.getIslandManager().beginOperation(player, island, "GENERATE:" + dimension.name())) {
            plugin.getLanguageService().send(player, "dimension.already_generating");
            return;
        }
        plugin.getLanguageService().send(player, "dimension.generating");
        World world = ensureWorld(dimension);
        if (world == null) {
            plugin.getIslandManager().finishOperation(island.getId());
            plugin.getLanguageService().send(player, "island.world_missing");
            return;
        }
        Location center = generationCenter(world, island, dimension);
        if (center == null) {
            plugin.getIslandManager().finishOperation(island.getId());
            plugin.getLanguageService().send(player, "island.world_missing");
            return;
        }
        String schematic = defaultSchematic(dimension);
        // The first callback runs after a successful paste and the second after an invalid paste.
        plugin.getSchematicService().pasteOrFallback(player, schematic, center, () -> {
            Location home = center.clone().add(0, 2, 0);
            long now = System.currentTimeMillis();
            IslandDimensionData previous = ensureData(island, dimension);
            // Keeps the earlier createdAt when it is positive and marks the dimension as both
            // generated and unlocked.
            IslandDimensionData next = new IslandDimensionData(dimension, world.getName(), LocationData.from(home), defaultBiome(dimension), schematic, true, true, previous.createdAt() <= 0 ? now : previous.createdAt(), now);
            island.setDimensionData(next);
            plugin.getIslandManager().indexIsland(island);
            // On a failed save the data and index are reverted and the pasted area cleared; the
            // operation is released only once clearing finishes.
            if (!plugin.getIslandManager().saveIslandCritical(island)) {
                island.setDimensionData(previous);
                plugin.getIslandManager().indexIsland(island);
                plugin.getIslandManager().clearIslandArea(island, dimension, () -> plugin.getIslandManager().finishOperation(island.getId()), true);
                if (player != null && player.isOnline()) plugin.getLanguageService().send(player, "island.storage_error");
                return;
            }
            plugin.getBorderService().updatePlayersInsideIsland(island);
            plugin.getBiomeService().applySavedBiome(island, dimension);
            plugin.getIslandManager().finishOperation(island.getId());
            if (player != null && player.isOnline()) {
                plugin.getLanguageService().send(player, "dimension.generated");
                // Data is now generated, so this call reaches the teleport branch instead of
                // generating again.
                teleport(player, island, dimension);
            }
        }, () -> {
            plugin.getIslandManager().finishOperation(island.getId());
            if (player != null && player.isOnline()) plugin.getLanguageService().send(player, "dimension.invalid");
        });
    }

    private boolean unlock(Player player, Island island, IslandDimension dimension, IslandDimensionData data) {
        String permission = plugin.getConfig().getString("dimensions." + dimension.configKey() + ".unlock_permission", "");
        // A blank or missing permission means no permission check.
        if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) {
            plugin.getLanguageService().send(player, "dimension.no_permission");
            return false;
        }
        double configuredCost = plugin.getConfig().getDouble("dimensions." + dimension.configKey() + ".unlock_cost", 0.0D);
        // Negative, NaN or infinite costs become 0; NaN also differs from 0 under !=, so it still
        // triggers the warning.
        double cost = Double.isFinite(configuredCost) && configuredCost >= 0.0D ? configuredCost : 0.0D;
        if (cost != configuredCost) {
            plugin.getLogger().warning("Custo invalido para desbloquear a dimensao " + dimension.name() + ": " + configuredCost + ". Usando 0.");
        }
        // Money is withdrawn before saving, so a failed save below must refund it.
        if (cost > 0.0D && !plugin.getEconomyService().withdraw(player, island, cost)) {
            plugin.getLanguageService().send(player, "dimension.not_enough_money", Map.of("cost", TextUtil.money(cost)));
            return false;
        }

        island.setDimensionData(data.withUnlocked(true));
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            island.setDimensionData(data);
            // A failed refund is only logged as severe with the player name and amount; the player
            // still gets the transaction-failed message.
            if (cost > 0.0D && !plugin.getEconomyService().deposit(player, cost)) {
                plugin.getLogger().severe("Falha critica ao estornar desbloqueio de dimensao para "
                        + player.getName() + ". Valor: " + cost);
            }
            plugin.getLanguageService().send(player, "dimension.transaction_failed");
            return false;
        }

        // Mission progress counts only after the unlock has been saved.
        plugin.getMissionService().progress(player, island, MissionType.DIMENSION_UNLOCK, dimension.name(), 1L);
        plugin.getLanguageService().send(player, "dimension.unlocked");
        return true;
    }
}
