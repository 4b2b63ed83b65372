/*
 * Loads island schematic definitions from schematics.yml and builds new islands from them.
 * pasteOrFallback looks up a type and pastes its file through WorldEditPaster: off the main thread
 * when FastAsyncWorldEdit is enabled, otherwise on the calling thread with a block cap. When the
 * type is unknown, the file or WorldEdit is missing, or the paste throws, it builds a small
 * hand-made platform instead, if fallback.enabled allows it. After a build, the starter chest from
 * island-kit.yml is filled and the caller's success or failure callback is run on the main thread.
 * The constructor calls reload, so lookups work as soon as the service exists.
 */
package br.com.bravotia.p_ilhas.schematic;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.util.ItemBuilder;
import br.com.bravotia.p_ilhas.util.TextUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SchematicService {
    private final P_Ilhas plugin;
    /**
     * Keyed by the lower-cased id. LinkedHashMap keeps the order of schematics.yml, and getDefault
     * and getDefaultFor depend on that order to pick the "first" type.
     */
    private final Map<String, SchematicType> types = new LinkedHashMap<>();

    public SchematicService(P_Ilhas plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Rebuilds the registry from scratch. A type whose file is missing is still registered and
     * only logged, so pasteOrFallback decides at paste time whether to use the fallback.
     */
    public void reload() {
        File folder = new File(plugin.getDataFolder(), "schematics/islands");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        plugin.getConfigService().get("schematics.yml");
        // The map is cleared before the early return, so a missing islands section leaves the
        // service with no types at all.
        types.clear();

        ConfigurationSection islands = plugin.getConfigService().get("schematics.yml").getConfigurationSection("islands");
        if (islands == null) {
            return;
        }

        for (String id : islands.getKeys(false)) {
            String path = "islands." + id + ".";
            String iconName = plugin.getConfigService().get("schematics.yml").getString(path + "icon", "GRASS_BLOCK");
            Material icon = Material.matchMaterial(iconName);
            if (icon == null) {
                warn("Material invalido em schematics.yml (" + path + "icon): " + iconName + ". Usando GRASS_BLOCK.");
                icon = Material.GRASS_BLOCK;
            }

            String file = plugin.getConfigService().get("schematics.yml").getString(path + "schematic", id + ".schem");
            // A key set to an empty or blank string bypasses the getString default, so it is
            // replaced here with "<id>.schem".
            if (file == null || file.isBlank()) {
                warn("Schematic '" + id + "' sem arquivo configurado. Usando " + id + ".schem.");
                file = id + ".schem";
            }

            File schematicFile = new File(folder, file);
            if (!schematicFile.exists()) {
                if (plugin.getConfigService().get("schematics.yml").getBoolean("fallback.enabled", true)) {
                    plugin.getLogger().info("Schematic '" + id + "' ausente; o gerador fallback configurado sera utilizado.");
                } else {
                    warn("Arquivo de schematic ausente para '" + id + "': " + schematicFile.getName());
                }
            }

            // Both the key and the stored id are lower-cased. spawn_offset.y defaults to 2 while
            // every other offset defaults to 0. default_for passes null as the parse fallback, so
            // a blank value leaves the type as nobody's default.
            types.put(id.toLowerCase(), new SchematicType(
                    id.toLowerCase(),
                    plugin.getConfigService().get("schematics.yml").getString(path + "display_name", id),
                    file,
                    icon,
                    plugin.getConfigService().get("schematics.yml").getString(path + "permission", ""),
                    plugin.getConfigService().get("schematics.yml").getStringList(path + "description"),
                    plugin.getConfigService().get("schematics.yml").getInt(path + "paste_offset.x", 0),
                    plugin.getConfigService().get("schematics.yml").getInt(path + "paste_offset.y", 0),
                    plugin.getConfigService().get("schematics.yml").getInt(path + "paste_offset.z", 0),
                    plugin.getConfigService().get("schematics.yml").getInt(path + "spawn_offset.x", 0),
                    plugin.getConfigService().get("schematics.yml").getInt(path + "spawn_offset.y", 2),
                    plugin.getConfigService().get("schematics.yml").getInt(path + "spawn_offset.z", 0),
                    IslandDimension.parse(plugin.getConfigService().get("schematics.yml").getString(path + "dimension", "OVERWORLD"), IslandDimension.OVERWORLD),
                    IslandDimension.parse(plugin.getConfigService().get("schematics.yml").getString(path + "default_for", ""), null)
            ));
        }
    }

    /**
     * Returns the live values view in config order, not a copy.
     */
    public Collection<SchematicType> getTypes() {
        return types.values();
    }

    /**
     * Lookup ignores case. A null or blank id gives null rather than throwing.
     */
    public SchematicType get(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return types.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * A type with id "classic" wins when defined. Otherwise the first type in config order is
     * used, and null is returned when no types are loaded.
     */
    public SchematicType getDefault() {
        SchematicType preferred = types.get("classic");
        if (preferred != null) {
            return preferred;
        }
        return types.values().stream().findFirst().orElse(null);
    }

    /**
     * Two passes. First it looks for the first type whose default_for equals the dimension, then
     * for the first type whose dimension matches. For example, with a (dimension NETHER) listed
     * before b (default_for NETHER), b is returned. It gives null if neither pass matches.
     */
    public SchematicType getDefaultFor(IslandDimension dimension) {
        return types.values().stream()
                .filter(type -> type.defaultFor() == dimension)
                .findFirst()
                .orElseGet(() -> types.values().stream()
                        .filter(type -> type.dimension() == dimension)
                        .findFirst()
                        .orElse(null));
    }

    /**
     * Same as the full overload, with the starter kit applied.
     */
    public void pasteOrFallback(Player player, String typeId, Location origin, Runnable success, Runnable failure) {
        pasteOrFallback(player, typeId, origin, true, success, failure);
    }

    /**
     * Each path ends by running success or failure on the main thread. The one exception is the
     * asynchronous success branch: if the plugin has been disabled by then, it returns without
     * running either callback.
     */
    public void pasteOrFallback(Player player, String typeId, Location origin, boolean applyStarterKit, Runnable success, Runnable failure) {
        SchematicType type = get(typeId);
        if (type == null) {
            if (plugin.getConfigService().get("schematics.yml").getBoolean("fallback.enabled", true)) {
                // A null id makes buildFallback use the "classic" layout. The platform is built on
                // the calling thread, and only the follow-up work is scheduled.
                buildFallback(origin, null);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (applyStarterKit) {
                        applyStarterChest(player, origin, true);
                    }
                    success.run();
                });
            } else {
                if (player != null) {
                    player.sendMessage(TextUtil.color("&cA schematic solicitada não existe e o fallback está desativado."));
                }
                Bukkit.getScheduler().runTask(plugin, failure);
            }
            return;
        }

        // Only the paste point is shifted. The fallback platform and the starter-chest search
        // still use the unshifted origin. For example, origin (0,64,0) with paste offset (0,-3,0)
        // pastes at (0,61,0).
        Location paste = origin.clone().add(type.pasteOffsetX(), type.pasteOffsetY(), type.pasteOffsetZ());
        File file = new File(plugin.getDataFolder(), "schematics/islands/" + type.schematic());
        // Both the file and one of the two WorldEdit plugins must be present. Otherwise control
        // skips straight to the fallback section below.
        if (file.exists() && (Bukkit.getPluginManager().isPluginEnabled("WorldEdit") || Bukkit.getPluginManager().isPluginEnabled("FastAsyncWorldEdit"))) {
            if (Bukkit.getPluginManager().isPluginEnabled("FastAsyncWorldEdit")) {
                // FastAsyncWorldEdit pastes off the main thread. The timing is recorded there, and
                // the chest and callbacks hop back to the main thread with runTask.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        long startedAt = System.nanoTime();
                        new WorldEditPaster().paste(file, paste);
                        long duration = System.nanoTime() - startedAt;
                        plugin.getPerformanceService().recordNanos("schematic.paste", duration);
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // Guards against the plugin being disabled between the async paste and
                            // this task.
                            if (!plugin.isEnabled()) {
                                return;
                            }
                            if (applyStarterKit) {
                                applyStarterChest(player, origin, false);
                            }
                            success.run();
                        });
                    } catch (Throwable throwable) {
                        // Errors are handled on the main thread because pasteFailure may build
                        // fallback blocks and touch the chest.
                        Bukkit.getScheduler().runTask(plugin, () -> pasteFailure(player, type, origin, file, applyStarterKit, success, failure, throwable));
                    }
                });
                return;
            }
            try {
                long startedAt = System.nanoTime();
                // The configured limit is floored at 1000 and defaults to 100000. For example, a
                // config value of 500 becomes 1000. It is handed to the three-argument paste.
                long maxSyncBlocks = Math.max(1000L, plugin.getConfig().getLong("performance.worldedit-fallback-max-blocks", 100000L));
                new WorldEditPaster().paste(file, paste, maxSyncBlocks);
                long duration = System.nanoTime() - startedAt;
                plugin.getPerformanceService().recordNanos("schematic.paste", duration);
                // Integer division truncates, and the floor of 1 keeps a sub-millisecond paste
                // from logging 0ms. For example, 400000 ns gives 0, which is raised to 1.
                long durationMs = Math.max(1, duration / 1_000_000L);
                plugin.getLogger().info("Schematic '" + type.id() + "' colada em " + durationMs + "ms.");
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (applyStarterKit) {
                        applyStarterChest(player, origin, false);
                    }
                    success.run();
                });
                return;
            } catch (Throwable throwable) {
                reportPasteFailure(player, origin, file, throwable);
            }
        }

        // Reached when the file is missing, neither WorldEdit plugin is enabled, or the
        // synchronous paste threw.
        if (plugin.getConfigService().get("schematics.yml").getBoolean("fallback.enabled", true)) {
            buildFallback(origin, type.id());
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (applyStarterKit) {
                    applyStarterChest(player, origin, true);
                }
                success.run();
            });
        } else {
            if (player != null) {
                player.sendMessage(TextUtil.color("&cSchematic não encontrada e o fallback está desativado."));
            }
            Bukkit.getScheduler().runTask(plugin, failure);
        }
    }

    /**
     * Already running on the main thread, so the fallback, chest and callbacks run directly
     * instead of being scheduled again.
     */
    private void pasteFailure(Player player, SchematicType type, Location origin, File file, boolean applyStarterKit, Runnable success, Runnable failure, Throwable throwable) {
        reportPasteFailure(player, origin, file, throwable);
        if (plugin.getConfigService().get("schematics.yml").getBoolean("fallback.enabled", true)) {
            buildFallback(origin, type.id());
            if (applyStarterKit) {
                applyStarterChest(player, origin, true);
            }
            success.run();
        } else {
            failure.run();
        }
    }

    private void reportPasteFailure(Player player, Location origin, File file, Throwable throwable) {
        // Map.of rejects null values, which is why a missing world is written as the string
        // "null".
        plugin.getErrorReportService().report("schematic-paste", throwable, Map.of(
                "schematic", file.getName(),
                "world", origin.getWorld() == null ? "null" : origin.getWorld().getName(),
                "x", origin.getBlockX(),
                "y", origin.getBlockY(),
                "z", origin.getBlockZ()
        ));
        plugin.getLogger().warning("Nao foi possivel colar schematic " + file.getName() + ": " + throwable.getMessage());
        if (player != null) {
            player.sendMessage(TextUtil.color("&cFalha ao colar schematic. Criando ilha padrao de emergencia."));
        }
    }

    /**
     * Lays a square platform, 7x7 (radius 3) or 5x5 for "hard" (radius 2). It has a floor layer
     * two blocks below the origin and a surface layer one below. A chest goes at (+2,+2) and
     * bedrock at the origin itself. The block writes pass false for physics, so no neighbour
     * updates fire while building.
     */
    private void buildFallback(Location origin, String typeId) {
        World world = origin.getWorld();
        if (world == null) {
            return;
        }

        String id = typeId == null ? "classic" : typeId.toLowerCase(Locale.ROOT);
        World.Environment environment = world.getEnvironment();
        int radius = id.equals("hard") ? 2 : 3;
        Material floor;
        Material surface;
        // The world environment is checked before the id, so a nether or end world overrides a
        // "desert" or "hard" id.
        if (environment == World.Environment.NETHER || id.equals("nether")) {
            floor = Material.NETHERRACK;
            surface = Material.CRIMSON_NYLIUM;
        } else if (environment == World.Environment.THE_END || id.equals("end")) {
            floor = Material.END_STONE;
            surface = Material.END_STONE;
        } else if (id.equals("desert")) {
            floor = Material.SANDSTONE;
            surface = Material.SAND;
        } else if (id.equals("hard")) {
            floor = Material.COBBLESTONE;
            surface = Material.STONE;
        } else {
            floor = Material.DIRT;
            surface = Material.GRASS_BLOCK;
        }

        int baseX = origin.getBlockX();
        int baseY = origin.getBlockY();
        int baseZ = origin.getBlockZ();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                world.getBlockAt(baseX + x, baseY - 2, baseZ + z).setType(floor, false);
                world.getBlockAt(baseX + x, baseY - 1, baseZ + z).setType(surface, false);
            }
        }
        // Math.min(2, radius) is 2 for both possible radii. The chest sits on the corner of the
        // hard platform and one block in from the edge otherwise.
        world.getBlockAt(baseX + Math.min(2, radius), baseY, baseZ + Math.min(2, radius)).setType(Material.CHEST, false);
        world.getBlockAt(baseX, baseY, baseZ).setType(Material.BEDROCK, false);

        // Desert gets a two-block cactus at (-2,-2) and no tree.
        if (id.equals("desert")) {
            world.getBlockAt(baseX - Math.min(2, radius), baseY, baseZ - Math.min(2, radius)).setType(Material.CACTUS, false);
            world.getBlockAt(baseX - Math.min(2, radius), baseY + 1, baseZ - Math.min(2, radius)).setType(Material.CACTUS, false);
            return;
        }
        // End and hard layouts stop here, with no tree.
        if (environment == World.Environment.THE_END || id.equals("end") || id.equals("hard")) {
            return;
        }
        Material logMaterial = environment == World.Environment.NETHER || id.equals("nether")
                ? Material.CRIMSON_STEM
                : Material.OAK_LOG;
        Material leavesMaterial = environment == World.Environment.NETHER || id.equals("nether")
                ? Material.NETHER_WART_BLOCK
                : Material.OAK_LEAVES;

        // The trunk is three blocks tall at (-2,-2), from the origin's height up to two above.
        int treeX = baseX - Math.min(2, radius);
        int treeZ = baseZ - Math.min(2, radius);
        for (int y = 0; y <= 2; y++) {
            world.getBlockAt(treeX, baseY + y, treeZ).setType(logMaterial, false);
        }
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 3; y <= 4; y++) {
                    // This test drops the four corners of each 5x5 leaf layer, giving a rounded
                    // canopy on two layers. For example, (2,2) sums to 4 and is skipped, while
                    // (2,1) sums to 3 and is placed.
                    if (Math.abs(x) + Math.abs(z) < 4) {
                        world.getBlockAt(treeX + x, baseY + y, treeZ + z).setType(leavesMaterial, false);
                    }
                }
            }
        }
    }

    /**
     * Fills the chest now, then checks again two ticks later and fills it again if the first pass
     * returned false or the chest is empty by then. The second pass dispatches commands only when
     * the first pass returned false. The config is re-read so that disabling the kit in between
     * stops the retry.
     */
    private void applyStarterChest(Player player, Location origin, boolean fallback) {
        ConfigurationSection section = plugin.getConfigService().get("island-kit.yml").getConfigurationSection("starter_chest");
        if (section == null || !section.getBoolean("enabled", true)) {
            return;
        }

        boolean firstAttemptApplied = populateStarterChest(player, origin, fallback, true);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            ConfigurationSection current = plugin.getConfigService().get("island-kit.yml").getConfigurationSection("starter_chest");
            if (current == null || !current.getBoolean("enabled", true)) {
                return;
            }
            Block target = findTargetChest(origin, current, fallback);
            boolean emptyAfterDelay = target == null || !(target.getState() instanceof Chest chest)
                    || chest.getBlockInventory().isEmpty();
            if (!firstAttemptApplied || emptyAfterDelay) {
                populateStarterChest(player, origin, fallback, !firstAttemptApplied);
            }
        }, 2L);
    }

    /**
     * Returns true once any entry has a valid, in-range slot. That count is taken before the
     * chance roll and the occupied-slot check, so true does not mean an item was actually placed.
     * Early returns happen before the command dispatch.
     */
    private boolean populateStarterChest(Player player, Location origin, boolean fallback, boolean dispatchRewards) {
        ConfigurationSection section = plugin.getConfigService().get("island-kit.yml").getConfigurationSection("starter_chest");
        if (section == null || !section.getBoolean("enabled", true)) {
            return false;
        }
        // With FALLBACK_ONLY, only islands built by buildFallback get the kit.
        String mode = section.getString("mode", "NEAREST_CHEST").toUpperCase(Locale.ROOT);
        if (mode.equals("FALLBACK_ONLY") && !fallback) {
            return false;
        }

        Block target = findTargetChest(origin, section, fallback);
        if (target == null || !(target.getState() instanceof Chest chest)) {
            warn("Bau inicial nao encontrado perto da ilha em " + origin.getBlockX() + ", " + origin.getBlockY() + ", " + origin.getBlockZ() + ".");
            return false;
        }

        Inventory inventory = chest.getBlockInventory();
        if (section.getBoolean("clear_existing_items", false)) {
            inventory.clear();
        }
        ConfigurationSection items = section.getConfigurationSection("items");
        if (items == null || items.getKeys(false).isEmpty()) {
            warn("A secao starter_chest.items esta vazia; nenhum item foi colocado no bau inicial.");
            return false;
        }
        int appliedItems = 0;
        for (String key : items.getKeys(false)) {
            ConfigurationSection item = items.getConfigurationSection(key);
            if (item == null) {
                continue;
            }
            int slot;
            try {
                // Each key under items is the chest slot number.
                slot = Integer.parseInt(key);
            } catch (NumberFormatException exception) {
                warn("Slot invalido no starter chest: '" + key + "'. Item ignorado.");
                continue;
            }
            if (slot < 0 || slot >= inventory.getSize()) {
                warn("Slot fora do inventario no starter chest: " + slot + ". Item ignorado.");
                continue;
            }
            appliedItems++;

            double chance = item.getDouble("chance", 100D);
            // The chance is a percentage. The roll is in [0,100), and the entry is skipped when
            // the roll exceeds the chance. For example, with chance 25, a roll of 30 skips the
            // item and a roll of 10 places it. A chance of 100 or more always places it.
            if (chance < 100D && ThreadLocalRandom.current().nextDouble(100D) > chance) {
                continue;
            }

            ItemStack existing = inventory.getItem(slot);
            // Unless clear_existing_items is set, an occupied slot keeps its current stack.
            if (!section.getBoolean("clear_existing_items", false) && existing != null && !existing.getType().isAir()) {
                continue;
            }

            ItemStack built = createConfiguredItem(item);
            if (built != null && !built.getType().isAir()) {
                inventory.setItem(slot, built);
            }
        }

        if (dispatchRewards) {
            for (String command : section.getStringList("commands")) {
                // Commands are skipped without a player because the placeholders need a name and
                // UUID.
                if (player == null) {
                    continue;
                }
                // Commands run as the console with {player} and {player_uuid} substituted.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
                        .replace("{player}", player.getName())
                        .replace("{player_uuid}", player.getUniqueId().toString()));
            }
        }
        return appliedItems > 0;
    }

    /**
     * COORDINATE returns the block at origin plus the offset, whether or not it is a chest; the
     * caller checks. Otherwise it scans a cube of side 2r+1 and returns the first chest or trapped
     * chest found in x, then y, then z order from the negative corner. With the default radius of
     * 8, that is up to 4913 blocks.
     */
    private Block findTargetChest(Location origin, ConfigurationSection section, boolean fallback) {
        World world = origin.getWorld();
        if (world == null) {
            return null;
        }
        String mode = section.getString("mode", "NEAREST_CHEST").toUpperCase(Locale.ROOT);
        if (mode.equals("COORDINATE")) {
            int x = section.getInt("coordinate.x", 0);
            int y = section.getInt("coordinate.y", 0);
            int z = section.getInt("coordinate.z", 0);
            return world.getBlockAt(origin.getBlockX() + x, origin.getBlockY() + y, origin.getBlockZ() + z);
        }
        if (mode.equals("FALLBACK_ONLY") && !fallback) {
            return null;
        }
        int radius = Math.max(1, section.getInt("search_radius", 8));
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = world.getBlockAt(origin.getBlockX() + x, origin.getBlockY() + y, origin.getBlockZ() + z);
                    if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
                        return block;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Missing fields get defaults: STONE material, an amount of at least 1, and a name of "&f"
     * plus the material name. customModelData is passed as null when the key is absent.
     */
    private ItemStack createConfiguredItem(ConfigurationSection item) {
        String materialId = item.getString("material", "STONE");
        Material material = Material.matchMaterial(materialId);
        if (material == null) {
            warn("Material invalido no starter chest: " + materialId + ". Usando STONE.");
            material = Material.STONE;
        }
        ItemBuilder builder = new ItemBuilder(material)
                .amount(Math.max(1, item.getInt("amount", 1)))
                .name(item.getString("name", "&f" + material.name()))
                .lore(item.getStringList("lore"))
                .customModelData(item.contains("customModelData") ? item.getInt("customModelData") : null);
        if (item.contains("head_player")) {
            builder.skullOwnerName(item.getString("head_player", ""));
        }
        if (item.contains("head_base64")) {
            builder.skullBase64(item.getString("head_base64", ""));
        }

        ConfigurationSection enchants = item.getConfigurationSection("enchants");
        if (enchants != null) {
            for (String key : enchants.getKeys(false)) {
                String normalized = key.toLowerCase(Locale.ROOT);
                // Keys are lower-cased, and a key without a colon is placed in the minecraft
                // namespace, so "SHARPNESS" becomes minecraft:sharpness. Unknown enchantments are
                // skipped without a warning, and levels are floored at 1.
                NamespacedKey namespacedKey = normalized.contains(":") ? NamespacedKey.fromString(normalized) : NamespacedKey.minecraft(normalized);
                Enchantment enchantment = namespacedKey == null ? null : RegistryAccess.registryAccess()
                        .getRegistry(RegistryKey.ENCHANTMENT).get(namespacedKey);
                if (enchantment != null) {
                    builder.enchant(enchantment, Math.max(1, enchants.getInt(key, 1)));
                }
            }
        }
        return builder.build();
    }

    private void warn(String message) {
        plugin.getLogger().warning(message);
    }
}
