/*
 * Applies configurable player abilities to block breaks on islands: auto pickup, auto smelt, tree
 * felling, vein mining and auto replant. reload() rebuilds the ability definitions from
 * abilities.yml, load() also restores each player's on/off choices from storage, and toggle()
 * flips a choice in memory before saving it asynchronously. Every event handler goes through
 * validIsland() and active(), which picks the best active definition of a type. Tree and vein
 * handlers run a breadth-first search, then break the found blocks over later ticks in timer tasks
 * tracked in runningTasks. Each extra break fires its own BlockBreakEvent while its key sits in
 * internalBreaks, so these handlers ignore breaks made by this service.
 */
package br.com.bravotia.p_ilhas.ability;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.util.BlockKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class AbilityService {

    private final P_Ilhas plugin;
    /**
     * Keyed by normalized id and kept in config order; two config keys that normalize to the same
     * id leave only the last one.
     */
    private final Map<String, AbilityDefinition> definitions = new LinkedHashMap<>();
    /**
     * Per-player explicit choices by ability id; an id missing here falls back to the definition's
     * default_active. Concurrent maps are used because a failed save may roll back from the
     * storage completion thread.
     */
    private final Map<UUID, Map<String, Boolean>> preferences = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond deadline per player before tree felling may trigger again; vein mining
     * keeps its own deadlines below.
     */
    private final Map<UUID, Long> treeCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> veinCooldowns = new ConcurrentHashMap<>();
    /**
     * Blocks this service is breaking right now; the handlers return early for these keys so a
     * break they cause cannot start another tree, vein or replant.
     */
    private final Set<BlockKey> internalBreaks = ConcurrentHashMap.newKeySet();
    /**
     * Timer tasks still breaking blocks, held so shutdown() can cancel them; each task removes
     * itself through cancel() when done.
     */
    private final Set<BukkitTask> runningTasks = ConcurrentHashMap.newKeySet();

    private boolean enabled;
    private boolean onlyOwnIsland;

    public AbilityService(final P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * reload() runs first so definitions exist, then preferences are replaced wholesale so stale
     * in-memory entries do not survive.
     */
    public void load() {
        this.reload();
        this.preferences.clear();
        this.preferences.putAll(this.plugin.getStorageService().loadAbilityPreferences());
    }

    /**
     * Preferences, cooldowns and running tasks are left untouched. A missing abilities section
     * leaves definitions empty, which turns every ability off. An entry is skipped when it is not
     * a section, its id normalizes to blank, or its type does not parse.
     */
    public void reload() {
        final YamlConfiguration config = this.config();
        this.enabled = config.getBoolean("settings.enabled", true);
        this.onlyOwnIsland = config.getBoolean("settings.only_own_island", true);
        this.definitions.clear();
        final ConfigurationSection section = config.getConfigurationSection("abilities");
        if (section == null) {
            return;
        }
        for (final String rawId : section.getKeys(false)) {
            final String id = this.normalize(rawId);
            final ConfigurationSection ability = section.getConfigurationSection(rawId);
            if (ability == null || id.isBlank()) {
                continue;
            }
            final AbilityType type = AbilityType.parse(ability.getString("type"));
            if (type == null) {
                this.plugin.getLogger().warning("Habilidade '" + rawId + "' ignorada: type inválido.");
                continue;
            }
            final Material icon = Material.matchMaterial(ability.getString("icon", "NETHER_STAR"));
            // required_level is raised to at least 1, so a configured 0 or negative level behaves
            // as level 1.
            this.definitions.put(id, new AbilityDefinition(
                    id,
                    type,
                    ability.getString("name", id),
                    ability.getStringList("description"),
                    icon,
                    Math.max(1, ability.getInt("required_level", 1)),
                    ability.getBoolean("enabled", true),
                    ability.getBoolean("default_active", true),
                    ability.getString("permission", ""),
                    ability.getInt("priority", 0)
            ));
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns a snapshot, so callers cannot alter the map and do not see later reloads.
     */
    public Collection<AbilityDefinition> definitions() {
        return List.copyOf(this.definitions.values());
    }

    /**
     * The id is normalized first, so "Tree Feller" finds the definition stored as "tree_feller".
     */
    public AbilityDefinition definition(final String id) {
        return id == null ? null : this.definitions.get(this.normalize(id));
    }

    /**
     * Cheap checks run first: the global switch, nulls and the per-definition switch, then the
     * base permission, island readiness, membership and island level, and finally the optional
     * per-ability permission. Which island the player is standing on is checked separately by
     * validIsland().
     */
    public boolean isUnlocked(final Player player, final Island island, final AbilityDefinition definition) {
        if (!this.enabled || player == null || island == null || definition == null || !definition.enabled()) {
            return false;
        }
        if (!player.hasPermission("pilhas.abilities")) {
            return false;
        }
        if (!island.isReady() || !island.isMember(player.getUniqueId()) || island.getLevel() < definition.requiredLevel()) {
            return false;
        }
        return definition.permission().isBlank() || player.hasPermission(definition.permission());
    }

    /**
     * An unlocked ability is on when the player's stored choice says so; without a stored choice,
     * default_active decides.
     */
    public boolean isActive(final Player player, final Island island, final AbilityDefinition definition) {
        if (!this.isUnlocked(player, island, definition)) {
            return false;
        }
        return this.preferences.getOrDefault(player.getUniqueId(), Map.of())
                .getOrDefault(definition.id(), definition.defaultActive());
    }

    /**
     * The new value is written to memory and announced at once; the save runs asynchronously
     * afterwards. On failure the value is rolled back only if it still equals next, so a later
     * toggle made in the meantime is not overwritten. Returns false only when the ability is
     * unknown, the player has no island, or the ability is locked.
     */
    public boolean toggle(final Player player, final String abilityId) {
        final AbilityDefinition definition = this.definition(abilityId);
        final Island island = player == null ? null : this.plugin.getIslandManager()
                .getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (definition == null || island == null) {
            if (player != null) {
                this.plugin.getLanguageService().send(player, definition == null
                        ? "abilities.not_found" : "island.no_island");
            }
            return false;
        }
        if (!this.isUnlocked(player, island, definition)) {
            this.plugin.getLanguageService().send(player, "abilities.locked",
                    Map.of("level", String.valueOf(definition.requiredLevel())));
            return false;
        }
        // Read through isActive so the first toggle inverts default_active, not a bare false.
        final boolean previous = this.isActive(player, island, definition);
        final boolean next = !previous;
        this.preferences.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>())
                .put(definition.id(), next);
        this.plugin.getStorageService().saveAbilityPreference(player.getUniqueId(), definition.id(), next)
                .whenComplete((ignored, error) -> {
                    if (error == null) {
                        return;
                    }
                    this.plugin.getLogger().log(Level.WARNING,
                            "Falha ao salvar habilidade de " + player.getName(), error);
                    // While the plugin is disabled the scheduler cannot accept tasks, so the
                    // rollback runs on the completing thread and no message is sent.
                    if (!this.plugin.isEnabled()) {
                        final Map<String, Boolean> current = this.preferences.get(player.getUniqueId());
                        if (current != null && current.getOrDefault(definition.id(), definition.defaultActive()) == next) {
                            current.put(definition.id(), previous);
                        }
                        return;
                    }
                    // Rollback and message move to the main thread, where the player may be
                    // messaged.
                    Bukkit.getScheduler().runTask(this.plugin, () -> {
                        final Map<String, Boolean> current = this.preferences.get(player.getUniqueId());
                        if (current != null && current.getOrDefault(definition.id(), definition.defaultActive()) == next) {
                            current.put(definition.id(), previous);
                            if (player.isOnline()) this.plugin.getLanguageService()
                                    .send(player, "abilities.save_failed");
                        }
                    });
                });
        this.plugin.getLanguageService().send(player,
                next ? "abilities.activated" : "abilities.deactivated",
                Map.of("ability", definition.displayName()));
        return true;
    }

    /**
     * Among active definitions of the type, the highest priority wins, and required level breaks
     * ties. Example: two vein miners with priority 5 at levels 3 and 10 yield the level 10 one.
     * The result is empty when none is active.
     */
    public Optional<AbilityDefinition> active(final Player player, final Island island, final AbilityType type) {
        return this.definitions.values().stream()
                .filter(definition -> definition.type() == type)
                .filter(definition -> this.isActive(player, island, definition))
                .max(Comparator.comparingInt(AbilityDefinition::priority)
                        .thenComparingInt(AbilityDefinition::requiredLevel));
    }

    /**
     * Moves the drops of a player's block break into their inventory. The list is copied because
     * entries are removed from the event list inside the loop. Each stack is cloned because
     * addItem may change the stack it receives.
     */
    public void handleAutoPickup(final BlockDropItemEvent event) {
        if (!this.enabled || event == null || event.getPlayer() == null || event.getItems().isEmpty()) {
            return;
        }
        final Player player = event.getPlayer();
        final Island island = this.validIsland(player, event.getBlock().getLocation());
        if (island == null || this.active(player, island, AbilityType.AUTO_PICKUP).isEmpty()) {
            return;
        }
        for (final Item item : List.copyOf(event.getItems())) {
            final ItemStack stack = item.getItemStack().clone();
            final int original = stack.getAmount();
            final Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack);
            final int remaining = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            // Removing the entry from the event list stops the drop from spawning, and
            // item.remove() discards the entity.
            if (remaining <= 0) {
                event.getItems().remove(item);
                item.remove();
            } else if (remaining < original) {
                final ItemStack leftover = stack.clone();
                leftover.setAmount(remaining);
                item.setItemStack(leftover);
            }
        }
    }

    /**
     * Replaces each drop with its smelted form in place; drops without a recipe keep their stack.
     * A silk touch tool skips smelting when respect_silk_touch is on.
     */
    public void handleAutoSmelt(final BlockDropItemEvent event) {
        if (!this.enabled || event == null || event.getPlayer() == null || event.getItems().isEmpty()) {
            return;
        }
        final Player player = event.getPlayer();
        final Island island = this.validIsland(player, event.getBlock().getLocation());
        final AbilityDefinition definition = island == null
                ? null : this.active(player, island, AbilityType.AUTO_SMELT).orElse(null);
        if (definition == null) {
            return;
        }
        final ConfigurationSection options = this.options(definition);
        if (options == null || this.respectsSilkTouch(player, options)) {
            return;
        }
        for (final Item item : List.copyOf(event.getItems())) {
            final ItemStack transformed = this.smelt(item.getItemStack(), options);
            if (transformed != null) {
                item.setItemStack(transformed);
            }
        }
    }

    /**
     * The gates run cheapest first, and the cooldown is armed only after a qualifying tree is
     * found, so breaking a lone log never starts it. The broken base is left to the event itself;
     * the remaining logs are broken top-down, followed by the leaves.
     */
    public void handleTreeFeller(final BlockBreakEvent event) {
        if (!this.enabled || event == null || event.isCancelled()) return;
        final Block base = event.getBlock();
        final BlockKey baseKey = BlockKey.of(base.getLocation());
        if (this.internalBreaks.contains(baseKey) || !Tag.LOGS.isTagged(base.getType())) return;
        final Player player = event.getPlayer();
        final Island island = this.validIsland(player, base.getLocation());
        if (island == null) return;
        final AbilityDefinition definition = this.active(player, island, AbilityType.TREE_FELLER).orElse(null);
        if (definition == null || !this.isAxe(player.getInventory().getItemInMainHand())) return;
        final ConfigurationSection options = this.options(definition);
        if (options == null) return;
        if (options.getBoolean("require_sneak", false) && !player.isSneaking()) return;
        if (options.getBoolean("ignore_player_placed", true)
                && this.plugin.getIslandManager().isPlaced(baseKey)) return;
        // cooldown_seconds 2 gives 2000 ms; negative values clamp to 0.
        final long cooldown = Math.max(0L, options.getLong("cooldown_seconds", 2L) * 1000L);
        final long now = System.currentTimeMillis();
        final long until = this.treeCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return;
        final List<BlockKey> tree = this.discoverTree(island, base, options);
        // discoverTree counts the base log, so minimum_logs 3 means the base plus two more; values
        // below 2 are raised to 2.
        final int minimumLogs = Math.max(2, options.getInt("minimum_logs", 3));
        if (tree.size() < minimumLogs) return;
        if (options.getBoolean("require_nearby_leaves", true) && !this.hasNearbyLeaves(base, tree)) {
            return;
        }
        this.treeCooldowns.put(player.getUniqueId(), now + cooldown);
        // A mutable list, because leaves may be appended after the sorted logs.
        final List<BlockKey> remaining = new ArrayList<>(tree.stream()
                .filter(key -> !key.equals(baseKey))
                .sorted((left, right) -> Integer.compare(right.y(), left.y()))
                .toList());
        // Leaves are appended after all logs, so every log is broken before any leaf.
        if (options.getBoolean("remove_natural_leaves", true)) {
            remaining.addAll(this.discoverLeaves(island, baseKey, tree, options).stream()
                    .sorted((left, right) -> Integer.compare(right.y(), left.y()))
                    .toList());
        }
        if (!remaining.isEmpty()) {
            this.scheduleTreeBreak(player, island, remaining, options);
        }
    }

    /**
     * Works like tree felling but with ores and a pickaxe, and require_sneak defaults to true
     * here.
     */
    public void handleVeinMiner(final BlockBreakEvent event) {
        if (!this.enabled || event == null || event.isCancelled()) {
            return;
        }
        final Block base = event.getBlock();
        final BlockKey baseKey = BlockKey.of(base.getLocation());
        if (this.internalBreaks.contains(baseKey) || !this.isOre(base.getType())) {
            return;
        }
        final Player player = event.getPlayer();
        final Island island = this.validIsland(player, base.getLocation());
        final AbilityDefinition definition = island == null
                ? null : this.active(player, island, AbilityType.VEIN_MINER).orElse(null);
        if (definition == null || !this.isPickaxe(player.getInventory().getItemInMainHand())) {
            return;
        }
        final ConfigurationSection options = this.options(definition);
        if (options == null) {
            return;
        }
        if (options.getBoolean("require_sneak", true) && !player.isSneaking()) {
            return;
        }
        if (options.getBoolean("ignore_player_placed", true)
                && this.plugin.getIslandManager().isPlaced(baseKey)) {
            return;
        }
        final long now = System.currentTimeMillis();
        final long cooldown = Math.max(0L, options.getLong("cooldown_seconds", 2L) * 1000L);
        if (this.veinCooldowns.getOrDefault(player.getUniqueId(), 0L) > now) {
            return;
        }
        final List<BlockKey> vein = this.discoverVein(island, base, options);
        // The vein includes the base ore, so the default minimum of 2 needs at least one more
        // matching block.
        final int minimum = Math.max(2, options.getInt("minimum_blocks", 2));
        if (vein.size() < minimum) {
            return;
        }
        this.veinCooldowns.put(player.getUniqueId(), now + cooldown);
        final List<BlockKey> remaining = vein.stream()
                .filter(key -> !key.equals(baseKey))
                .sorted((left, right) -> Integer.compare(right.y(), left.y()))
                .toList();
        if (!remaining.isEmpty()) {
            this.scheduleVeinBreak(player, island, remaining, options);
        }
    }

    /**
     * Only a fully grown Ageable crop qualifies. The replant runs one tick later, because during
     * the event the crop is still in place.
     */
    public void handleAutoReplant(final BlockBreakEvent event) {
        if (!this.enabled || event == null || event.isCancelled()) {
            return;
        }
        final Block block = event.getBlock();
        final BlockKey key = BlockKey.of(block.getLocation());
        if (this.internalBreaks.contains(key) || !(block.getBlockData() instanceof Ageable ageable)
                || ageable.getAge() < ageable.getMaximumAge()) {
            return;
        }
        final Player player = event.getPlayer();
        final Island island = this.validIsland(player, block.getLocation());
        final AbilityDefinition definition = island == null
                ? null : this.active(player, island, AbilityType.AUTO_REPLANT).orElse(null);
        if (definition == null || !this.plugin.getIslandManager().can(player, island, IslandPermission.BUILD)) {
            return;
        }
        final ConfigurationSection options = this.options(definition);
        if (options == null || !this.allowedCrop(block.getType(), options)) {
            return;
        }
        // The grown block data is cloned and reset to age 0, so other properties, such as the
        // facing of cocoa, are kept.
        final BlockData replanted = block.getBlockData().clone();
        ((Ageable) replanted).setAge(0);
        final Material seed = this.seedFor(block.getType());
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            // Everything is checked again on the next tick: the block must now be air, which fails
            // if another listener cancelled the break or something filled the spot, and the
            // ability must still be active.
            if (!player.isOnline() || !island.isReady() || !block.getType().isAir()
                    || !island.contains(block.getLocation())
                    || this.active(player, island, AbilityType.AUTO_REPLANT).isEmpty()) {
                return;
            }
            // With consume_seed on, a crop that has no seed mapping or a player without the seed
            // means no replant. With it off, the replant is free.
            if (options.getBoolean("consume_seed", true)
                    && (seed == null || !this.removeOne(player, seed))) {
                return;
            }
            block.setBlockData(replanted, false);
            // The replanted crop is recorded as player-placed, as a block the player placed would
            // be.
            this.plugin.getIslandManager().registerPlaced(island, key);
        });
    }

    /**
     * Breadth-first search over all 26 neighbours of each block, collecting connected blocks of
     * the same ore family. max_blocks is clamped to 2..128 and max_distance to 1..12. Distance is
     * measured per axis from the origin, so the area searched is a cube. The origin is exempt from
     * the placed check because the handler already checked it.
     */
    private List<BlockKey> discoverVein(final Island island, final Block base,
                                        final ConfigurationSection options) {
        final int maximum = Math.max(2, Math.min(128, options.getInt("max_blocks", 32)));
        final int radius = Math.max(1, Math.min(12, options.getInt("max_distance", 6)));
        final boolean ignorePlaced = options.getBoolean("ignore_player_placed", true);
        final BlockKey origin = BlockKey.of(base.getLocation());
        final String family = this.oreFamily(base.getType());
        final Deque<BlockKey> queue = new ArrayDeque<>();
        final Set<BlockKey> visited = new HashSet<>();
        final List<BlockKey> result = new ArrayList<>();
        queue.add(origin);
        visited.add(origin);
        // The search stops once the result reaches maximum, even with keys still queued, so veins
        // larger than the cap are cut off in search order.
        while (!queue.isEmpty() && result.size() < maximum) {
            final BlockKey key = queue.removeFirst();
            if (Math.abs(key.x() - origin.x()) > radius || Math.abs(key.y() - origin.y()) > radius
                    || Math.abs(key.z() - origin.z()) > radius) {
                continue;
            }
            final Block candidate = this.block(key);
            if (candidate == null || !island.contains(candidate.getLocation())
                    || !family.equals(this.oreFamily(candidate.getType()))
                    || (ignorePlaced && !key.equals(origin) && this.plugin.getIslandManager().isPlaced(key))) {
                continue;
            }
            result.add(key);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        final BlockKey next = new BlockKey(key.world(),
                                key.x() + dx, key.y() + dy, key.z() + dz);
                        // A key is marked visited when it is queued, so each position is examined
                        // at most once, including rejected ones.
                        if (visited.add(next)) queue.add(next);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same search as discoverVein, but for any block tagged as a log. max_blocks is clamped to
     * 2..512, the horizontal reach to 2..16 and the vertical reach to 3..48. With the defaults of
     * 7 and 24, a log 8 blocks east of the base is never included.
     */
    private List<BlockKey> discoverTree(final Island island, final Block base,
                                        final ConfigurationSection options) {
        final int maxBlocks = Math.max(2, Math.min(512, options.getInt("max_blocks", 128)));
        final int horizontal = Math.max(2, Math.min(16, options.getInt("max_horizontal_distance", 7)));
        final int vertical = Math.max(3, Math.min(48, options.getInt("max_vertical_distance", 24)));
        final boolean ignorePlaced = options.getBoolean("ignore_player_placed", true);
        final BlockKey origin = BlockKey.of(base.getLocation());
        final Deque<BlockKey> queue = new ArrayDeque<>();
        final Set<BlockKey> visited = new HashSet<>();
        final List<BlockKey> result = new ArrayList<>();
        queue.add(origin);
        visited.add(origin);
        while (!queue.isEmpty() && result.size() < maxBlocks) {
            final BlockKey key = queue.removeFirst();
            if (!key.world().equals(origin.world())
                    || Math.abs(key.x() - origin.x()) > horizontal
                    || Math.abs(key.z() - origin.z()) > horizontal
                    || Math.abs(key.y() - origin.y()) > vertical) {
                continue;
            }
            final Block block = this.block(key);
            if (block == null || !island.contains(block.getLocation())
                    || !Tag.LOGS.isTagged(block.getType())
                    || (ignorePlaced && !key.equals(origin)
                    && this.plugin.getIslandManager().isPlaced(key))) {
                continue;
            }
            result.add(key);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        final BlockKey candidate = new BlockKey(key.world(),
                                key.x() + dx, key.y() + dy, key.z() + dz);
                        if (visited.add(candidate)) {
                            queue.add(candidate);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for leaves in a 5x5x5 cube around each log at least one block above the base. Logs
     * level with the base are skipped, so leaves next to a lone stump do not count. A tree whose
     * logs are all at base height therefore fails.
     */
    private boolean hasNearbyLeaves(final Block base, final List<BlockKey> logs) {
        for (final BlockKey key : logs) {
            if (key.y() < base.getY() + 1) continue;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        final Block relative = this.block(new BlockKey(key.world(),
                                key.x() + dx, key.y() + dy, key.z() + dz));
                        if (relative != null && Tag.LEAVES.isTagged(relative.getType())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Flood-fills leaves outward from the neighbours of every log. Logs are pre-marked as visited
     * so they are never queued. With the default settings the box is 7+4=11 blocks horizontally
     * and 24+4=28 vertically, and every leaf must also lie within leaf_search_radius of some log.
     * Persistent leaves are skipped while only_natural_leaves is on.
     */
    private List<BlockKey> discoverLeaves(final Island island, final BlockKey origin,
                                          final List<BlockKey> logs,
                                          final ConfigurationSection options) {
        final int maximum = Math.max(1, Math.min(512, options.getInt("max_leaf_blocks", 256)));
        final int radius = Math.max(1, Math.min(6, options.getInt("leaf_search_radius", 4)));
        final int horizontal = Math.max(2, Math.min(20, options.getInt("max_horizontal_distance", 7) + radius));
        final int vertical = Math.max(3, Math.min(52, options.getInt("max_vertical_distance", 24) + radius));
        final boolean ignorePlaced = options.getBoolean("ignore_player_placed", true);
        final boolean onlyNatural = options.getBoolean("only_natural_leaves", true);
        final Deque<BlockKey> queue = new ArrayDeque<>();
        final Set<BlockKey> visited = new HashSet<>(logs);
        final List<BlockKey> result = new ArrayList<>();
        for (final BlockKey log : logs) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        final BlockKey candidate = new BlockKey(log.world(),
                                log.x() + dx, log.y() + dy, log.z() + dz);
                        if (visited.add(candidate)) {
                            queue.add(candidate);
                        }
                    }
                }
            }
        }
        // Stops at max_leaf_blocks (1..512); neighbours of rejected keys are never queued, so the
        // fill only spreads through accepted leaves.
        while (!queue.isEmpty() && result.size() < maximum) {
            final BlockKey key = queue.removeFirst();
            if (Math.abs(key.x() - origin.x()) > horizontal || Math.abs(key.z() - origin.z()) > horizontal
                    || Math.abs(key.y() - origin.y()) > vertical || !this.nearAnyLog(key, logs, radius)) {
                continue;
            }
            final Block leaf = this.block(key);
            if (leaf == null || !island.contains(leaf.getLocation())
                    || !Tag.LEAVES.isTagged(leaf.getType())
                    || (ignorePlaced && this.plugin.getIslandManager().isPlaced(key))
                    || (onlyNatural && leaf.getBlockData() instanceof Leaves leaves && leaves.isPersistent())) {
                continue;
            }
            result.add(key);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        final BlockKey next = new BlockKey(key.world(),
                                key.x() + dx, key.y() + dy, key.z() + dz);
                        if (visited.add(next)) queue.add(next);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compares squared distances, so no square root is needed. With radius 4 the limit is 16: an
     * offset of (2,2,2) gives 12 and counts, while (3,3,0) gives 18 and does not.
     */
    private boolean nearAnyLog(final BlockKey leaf, final List<BlockKey> logs, final int radius) {
        final int squaredRadius = radius * radius;
        for (final BlockKey log : logs) {
            final int dx = leaf.x() - log.x();
            final int dy = leaf.y() - log.y();
            final int dz = leaf.z() - log.z();
            if (dx * dx + dy * dy + dz * dz <= squaredRadius) return true;
        }
        return false;
    }

    /**
     * Breaks up to blocks_per_tick blocks (1..64) each tick, starting one tick later. Example: 30
     * blocks at 12 per tick take three ticks (12, 12, 6). The one-element array lets the lambda
     * reach its own task, which is assigned once runTaskTimer returns, before the first run. Going
     * offline, the island becoming not ready or the ability turning off ends the task. Switching
     * away from an axe drops the remaining queue.
     */
    private void scheduleTreeBreak(final Player player, final Island island,
                                   final List<BlockKey> blocks, final ConfigurationSection options) {
        final int perTick = Math.max(1, Math.min(64, options.getInt("blocks_per_tick", 12)));
        final Deque<BlockKey> queue = new ArrayDeque<>(blocks);
        final BukkitTask[] reference = new BukkitTask[1];
        reference[0] = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            if (!player.isOnline() || !island.isReady()
                    || this.active(player, island, AbilityType.TREE_FELLER).isEmpty()) {
                this.cancel(reference[0]);
                return;
            }
            for (int processed = 0; processed < perTick && !queue.isEmpty(); processed++) {
                if (!this.isAxe(player.getInventory().getItemInMainHand())) {
                    queue.clear();
                    break;
                }
                this.breakExtraBlock(player, island, queue.removeFirst(), options,
                        ExtraBlockKind.TREE);
            }
            if (queue.isEmpty()) this.cancel(reference[0]);
        }, 1L, 1L);
        // Tracked so shutdown() can stop it; cancel() removes it again.
        this.runningTasks.add(reference[0]);
    }

    /**
     * Same scheduling as tree felling, with 1..32 blocks per tick (default 8) and a pickaxe
     * required.
     */
    private void scheduleVeinBreak(final Player player, final Island island,
                                   final List<BlockKey> blocks,
                                   final ConfigurationSection options) {
        final int perTick = Math.max(1, Math.min(32, options.getInt("blocks_per_tick", 8)));
        final Deque<BlockKey> queue = new ArrayDeque<>(blocks);
        final BukkitTask[] reference = new BukkitTask[1];
        reference[0] = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            if (!player.isOnline() || !island.isReady()
                    || this.active(player, island, AbilityType.VEIN_MINER).isEmpty()) {
                this.cancel(reference[0]);
                return;
            }
            for (int processed = 0; processed < perTick && !queue.isEmpty(); processed++) {
                if (!this.isPickaxe(player.getInventory().getItemInMainHand())) {
                    queue.clear();
                    break;
                }
                this.breakExtraBlock(player, island, queue.removeFirst(),
                        options, ExtraBlockKind.ORE);
            }
            if (queue.isEmpty()) this.cancel(reference[0]);
        }, 1L, 1L);
        this.runningTasks.add(reference[0]);
    }

    /**
     * Lets breakExtraBlock check again, at break time, that a queued block is still the kind found
     * by the search, since the world can change between discovery and the tick.
     */
    private enum ExtraBlockKind {
        TREE {
            @Override
            boolean matches(final Material material) {
                return Tag.LOGS.isTagged(material) || Tag.LEAVES.isTagged(material);
            }
        },
        ORE {
            @Override
            boolean matches(final Material material) {
                // Same rule as isOre: names ending in _ORE, plus ancient debris.
                return material != null && (material.name().endsWith("_ORE")
                        || material == Material.ANCIENT_DEBRIS);
            }
        };

        abstract boolean matches(Material material);
    }

    /**
     * Breaks one queued block as the player would. Type, island bounds, the placed marker and
     * BREAK permission are checked again. Drops are computed while the block still exists and are
     * smelted when auto smelt applies. A BlockBreakEvent is fired so other listeners can cancel or
     * suppress drops, and the key stays in internalBreaks meanwhile, so this service's handlers
     * ignore it.
     */
    private void breakExtraBlock(final Player player,
                                 final Island island,
                                 final BlockKey key,
                                 final ConfigurationSection options,
                                 final ExtraBlockKind kind) {
        final Block block = this.block(key);
        if (block == null || !kind.matches(block.getType())
                || !island.contains(block.getLocation())) {
            return;
        }
        if (options.getBoolean("ignore_player_placed", true)
                && this.plugin.getIslandManager().isPlaced(key)) {
            return;
        }
        if (!this.plugin.getIslandManager().can(player, island, IslandPermission.BREAK)) {
            return;
        }
        final ItemStack tool = player.getInventory().getItemInMainHand();
        // Read before the block is set to air, since afterwards its type no longer tells a leaf
        // apart.
        final boolean leaf = Tag.LEAVES.isTagged(block.getType());
        final Collection<ItemStack> drops = this.transformDrops(player, island,
                block.getDrops(tool, player));
        final BlockBreakEvent synthetic = new BlockBreakEvent(block, player);
        // The finally block removes the key again on every path, including the early return after
        // a cancelled event.
        this.internalBreaks.add(key);
        try {
            Bukkit.getPluginManager().callEvent(synthetic);
            if (synthetic.isCancelled()) return;
            // Set to air without physics, then the placed and generated markers are cleared so the
            // position is treated as empty.
            block.setType(Material.AIR, false);
            this.plugin.getIslandManager().unregisterPlaced(key);
            this.plugin.getIslandManager().unregisterGenerated(key);
            if (synthetic.isDropItems()) {
                // Auto pickup is looked up again at the block's location, so the drops go to the
                // inventory only when the player would qualify for a normal break there.
                final Island current = this.validIsland(player, block.getLocation());
                final boolean pickup = current != null
                        && this.active(player, current, AbilityType.AUTO_PICKUP).isPresent();
                for (final ItemStack drop : drops) {
                    if (drop == null || drop.getType().isAir()) continue;
                    if (pickup) this.deliverOrDrop(player, drop, block);
                    else block.getWorld().dropItemNaturally(
                            block.getLocation().add(0.5D, 0.5D, 0.5D), drop);
                }
            }
            // The condition groups as (kind == TREE && leaf): leaves cost no durability by
            // default, while every other block costs 1.
            final boolean consumeDurability = kind == ExtraBlockKind.TREE && leaf
                    ? options.getBoolean("consume_durability_for_leaves", false)
                    : options.getBoolean("consume_durability_per_block", true);
            if (consumeDurability) this.damageTool(player, 1);
        } finally {
            this.internalBreaks.remove(key);
        }
    }

    /**
     * Without an active smelter, or with a silk touch tool, the original collection comes back.
     * Otherwise a new list holds each drop smelted, where unmatched drops keep their stack, and
     * entries that end up null, air or empty are left out.
     */
    private Collection<ItemStack> transformDrops(final Player player,
                                                 final Island island,
                                                 final Collection<ItemStack> drops) {
        final AbilityDefinition smelter = this.active(player, island, AbilityType.AUTO_SMELT).orElse(null);
        final ConfigurationSection options = smelter == null ? null : this.options(smelter);
        if (options == null || this.respectsSilkTouch(player, options)) {
            return drops;
        }
        final List<ItemStack> transformed = new ArrayList<>();
        for (final ItemStack drop : drops) {
            final ItemStack result = this.smelt(drop, options);
            if (result != null && !result.getType().isAir() && result.getAmount() > 0) {
                transformed.add(result);
            }
        }
        return transformed;
    }

    /**
     * Items that carry meta are never smelted. recipes maps an input material name to an output
     * material name, and inputs that do not resolve to a non-air output come back unchanged.
     * Example: 2 RAW_IRON with RAW_IRON: IRON_INGOT and result_multiplier 2 give 4 ingots; 40 of
     * them give 80, which is capped at 64. The multiplier is clamped to 1..8.
     */
    private ItemStack smelt(final ItemStack stack, final ConfigurationSection options) {
        if (stack == null || stack.getType().isAir() || stack.hasItemMeta()) {
            return stack;
        }
        final ConfigurationSection recipes = options.getConfigurationSection("recipes");
        if (recipes == null) {
            return stack;
        }
        final Material result = Material.matchMaterial(
                recipes.getString(stack.getType().name(), ""));
        if (result == null || result.isAir()) {
            return stack;
        }
        final int multiplier = Math.max(1, Math.min(8, options.getInt("result_multiplier", 1)));
        final int amount = Math.min(result.getMaxStackSize(), stack.getAmount() * multiplier);
        return new ItemStack(result, amount);
    }

    /**
     * Silk touch blocks smelting only while respect_silk_touch is on.
     */
    private boolean respectsSilkTouch(final Player player, final ConfigurationSection options) {
        return options.getBoolean("respect_silk_touch", true)
                && player.getInventory().getItemInMainHand().containsEnchantment(Enchantment.SILK_TOUCH);
    }

    /**
     * A clone is given to addItem so the caller's stack is not changed; whatever does not fit
     * drops at the block's centre.
     */
    private void deliverOrDrop(final Player player, final ItemStack stack, final Block source) {
        final Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack.clone());
        for (final ItemStack leftover : leftovers.values()) {
            source.getWorld().dropItemNaturally(source.getLocation().add(0.5D, 0.5D, 0.5D), leftover);
        }
    }

    /**
     * Air and items without durability are skipped, since there is nothing to wear down.
     */
    private void damageTool(final Player player, final int amount) {
        if (amount <= 0) return;
        final ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool.getType().isAir() || tool.getType().getMaxDurability() <= 0) {
            return;
        }
        player.damageItemStack(EquipmentSlot.HAND, amount);
    }

    /**
     * Returns the island at the location only for a survival or adventure player who is not
     * flagged as an NPC, when the island is ready and the player is a member. When only_own_island
     * is on, it must also be the island found for the player.
     */
    private Island validIsland(final Player player, final Location location) {
        if (player == null || location == null || player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR || player.hasMetadata("NPC")) {
            return null;
        }
        final Island island = this.plugin.getIslandManager().getIslandAt(location).orElse(null);
        if (island == null || !island.isReady() || !island.isMember(player.getUniqueId())) {
            return null;
        }
        if (this.onlyOwnIsland) {
            final Island own = this.plugin.getIslandManager()
                    .getIslandByPlayer(player.getUniqueId()).orElse(null);
            if (own == null || !own.getId().equals(island.getId())) return null;
        }
        return island;
    }

    /**
     * Returns null for an unknown world or an unloaded chunk, so the searches treat such positions
     * as non-matching and never load chunks. x >> 4 gives the chunk coordinate: 17 maps to 1 and
     * -1 to -1.
     */
    private Block block(final BlockKey key) {
        final World world = Bukkit.getWorld(key.world());
        if (world == null || !world.isChunkLoaded(key.x() >> 4, key.z() >> 4)) return null;
        return world.getBlockAt(key.x(), key.y(), key.z());
    }

    /**
     * The underscore matters: DIAMOND_PICKAXE ends in KAXE, not _AXE, so pickaxes do not count as
     * axes.
     */
    private boolean isAxe(final ItemStack item) {
        return item != null && item.getType().name().endsWith("_AXE");
    }

    private boolean isPickaxe(final ItemStack item) {
        return item != null && item.getType().name().endsWith("_PICKAXE");
    }

    /**
     * Covers names such as IRON_ORE, DEEPSLATE_IRON_ORE and NETHER_GOLD_ORE, with ancient debris
     * added by name.
     */
    private boolean isOre(final Material material) {
        if (material == null) return false;
        final String name = material.name();
        return name.endsWith("_ORE") || material == Material.ANCIENT_DEBRIS;
    }

    /**
     * Deepslate variants share a family with their plain ore, so DEEPSLATE_IRON_ORE and IRON_ORE
     * join one vein. Non-ores get a key that never equals any ore's family.
     */
    private String oreFamily(final Material material) {
        if (!this.isOre(material)) return "";
        final String name = material.name();
        return name.startsWith("DEEPSLATE_")
                ? name.substring("DEEPSLATE_".length()) : name;
    }

    /**
     * An empty allowed_crops list falls back to the six crops that seedFor knows. Otherwise names
     * match case-insensitively, and a listed crop without a seed mapping is replanted only when
     * consume_seed is off.
     */
    private boolean allowedCrop(final Material material, final ConfigurationSection options) {
        if (material == null) return false;
        final List<String> allowed = options.getStringList("allowed_crops");
        if (allowed.isEmpty()) {
            return material == Material.WHEAT || material == Material.CARROTS
                    || material == Material.POTATOES || material == Material.BEETROOTS
                    || material == Material.NETHER_WART || material == Material.COCOA;
        }
        return allowed.stream().filter(Objects::nonNull)
                .anyMatch(value -> value.equalsIgnoreCase(material.name()));
    }

    /**
     * Maps a grown crop to the item consumed to replant it; carrots and potatoes use the crop item
     * itself.
     */
    private Material seedFor(final Material crop) {
        return switch (crop) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case NETHER_WART -> Material.NETHER_WART;
            case COCOA -> Material.COCOA_BEANS;
            default -> null;
        };
    }

    /**
     * removeItem returns what it could not remove, so an empty result means one item was taken.
     */
    private boolean removeOne(final Player player, final Material material) {
        return player != null && material != null
                && player.getInventory().removeItem(new ItemStack(material, 1)).isEmpty();
    }

    /**
     * Reads the config on every call, so options changed by a reload apply to later events.
     * Returns null when no options section exists, and callers then skip the ability.
     */
    private ConfigurationSection options(final AbilityDefinition definition) {
        if (definition == null) return null;
        final ConfigurationSection abilities = this.config().getConfigurationSection("abilities");
        if (abilities == null) return null;
        // Keys are matched by their normalized id; the last matching valid key wins, as in reload.
        ConfigurationSection options = null;
        for (final String rawId : abilities.getKeys(false)) {
            if (!this.normalize(rawId).equals(definition.id())) continue;
            final ConfigurationSection ability = abilities.getConfigurationSection(rawId);
            if (ability != null && AbilityType.parse(ability.getString("type")) != null) {
                options = ability.getConfigurationSection("options");
            }
        }
        return options;
    }

    /**
     * Returns colour-coded text using & codes, checking the global switch, server switch, level
     * and ability permission in that order. A non-member or a player without the base permission
     * passes these checks but is reported as DESATIVADA, because isActive fails for them.
     * definition must not be null.
     */
    public String status(final Player player, final Island island, final AbilityDefinition definition) {
        if (!this.enabled) return "&cSistema desativado";
        if (!definition.enabled()) return "&cDesativada pelo servidor";
        if (island == null || island.getLevel() < definition.requiredLevel()) {
            return "&cBloqueada - nível " + definition.requiredLevel();
        }
        if (!definition.permission().isBlank() && !player.hasPermission(definition.permission())) {
            return "&cSem permissão";
        }
        return this.isActive(player, island, definition) ? "&aATIVA" : "&7DESATIVADA";
    }

    /**
     * Tasks are cancelled from a copy of the set, then cooldowns and in-progress keys are cleared.
     * Definitions and preferences are kept.
     */
    public void shutdown() {
        for (final BukkitTask task : Set.copyOf(this.runningTasks)) {
            task.cancel();
        }
        this.runningTasks.clear();
        this.treeCooldowns.clear();
        this.veinCooldowns.clear();
        this.internalBreaks.clear();
    }

    private void cancel(final BukkitTask task) {
        if (task != null) {
            task.cancel();
            this.runningTasks.remove(task);
        }
    }

    /**
     * Every config read goes through here, so reload() and options() always see the same file.
     */
    private YamlConfiguration config() {
        return this.plugin.getConfigService().get("abilities.yml");
    }

    /**
     * Trims, lower-cases with the root locale and turns spaces into underscores: " Auto Smelt "
     * becomes "auto_smelt". Null yields a blank id, which reload() skips.
     */
    private String normalize(final String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }
}
