/*
 * Keeps one PetState per island in a concurrent map, read from storage as YAML text by load and
 * written back either in the background by a periodic save or synchronously where a change must be
 * stored before it counts. A repeating tick handles one slice of the pets per run: it applies care
 * decay, picks the member to keep to, and then spawns, moves, names and decorates the body entity,
 * or pauses the pet when no body can be shown. Player commands, menu actions and the API methods
 * change the state and return ApiResult codes, which sendEvolutionResult turns into messages. load
 * starts the two timers after reading definitions and states; reload and shutdown despawn every
 * body and reset the hologram hook.
 */
package br.com.bravotia.p_ilhas.pet;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.api.ApiResult;
import br.com.bravotia.p_ilhas.api.PetAppearanceSnapshot;
import br.com.bravotia.p_ilhas.api.PetEvolutionSnapshot;
import br.com.bravotia.p_ilhas.api.PetExpeditionSnapshot;
import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.event.PetAppearanceChangeEvent;
import br.com.bravotia.p_ilhas.event.PetAppearanceChangedEvent;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.LocationData;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;

/**
 * The island pet: one per island, kept in the island_pets table and shown in the island world as
 * a mob or a skull that follows a member or stays put. Entities and state change on the main
 * thread; the getters, placeholders and counters may be read from any thread.
 */
public final class PetService {

    /**
     * Order here is the order shown in the usage text and in tab completion. handleCommand rejects
     * any sub missing from this list once the menu cases are handled, so a new subcommand needs an
     * entry here as well as a case in the switch; the accented menu aliases are matched before
     * that check and need none.
     */
    private static final List<String> SUBCOMMANDS = List.of("menu", "aparencia", "status", "seguir", "ficar", "alternar",
            "chamar", "visual", "recriar", "alimentos", "nome", "habilidades", "expedicoes", "cosmeticos", "colecao");

    /**
     * One skill's settings as clamped by loadDefinitions: maxLevel 1 to 100, baseCost at least 1,
     * costGrowth at least 0, bonusPerLevel between 0 and 1.
     */
    private record SkillSettings(Material icon, int maxLevel, int baseCost, int costGrowth, double bonusPerLevel,
                                 String name, String description) {
    }

    /**
     * Result of progress(): the current level, experience gathered inside that level, and
     * experience still missing for the next one, which is 0 at the maximum level.
     */
    private record LevelProgress(int level, long intoLevel, long toNextLevel) {
    }

    private final P_Ilhas plugin;
    /**
     * Both keys are written on every spawned body. islandKey holds the island id and marks an
     * entity as a pet for isPet and handleChunkLoad; petKey holds the state's pet UUID, which
     * handleChunkLoad uses to tell the current body from an older copy.
     */
    private final NamespacedKey islandKey;
    private final NamespacedKey petKey;
    private final DecentHologramsHook hologramHook;
    private final PetTextureResolver textureResolver;
    /**
     * Pet state by island id. state() fills it through computeIfAbsent, so a read from any thread
     * can add an entry for an island that had none.
     */
    private final Map<UUID, PetState> states = new ConcurrentHashMap<>();
    /**
     * Entity ids of the shown pet by island id. Having an entry is what activeVisualCount and the
     * spawned placeholder report, and liveBody and pause check it before calling despawnVisual.
     */
    private final Map<UUID, PetVisual> visuals = new ConcurrentHashMap<>();
    /**
     * Island id by pet entity id, so isPet answers most calls without reading entity data.
     */
    private final Map<UUID, UUID> islandByEntity = new ConcurrentHashMap<>();
    /**
     * Islands whose pet is not shown right now. pause and a failed spawn in tickPet add to it;
     * spawnVisual, a full reset and a delete clear it; only its size is read here.
     */
    private final Set<UUID> paused = ConcurrentHashMap.newKeySet();
    // Main thread only.
    private final Map<UUID, Entity> bodies = new HashMap<>();
    /**
     * Last name line written per island, so updateName touches the entity only when the text
     * changes. An empty string means the hologram shows the name. Removing an entry makes the next
     * tick write the name again.
     */
    private final Map<UUID, String> nameLines = new HashMap<>();
    /**
     * Value of the particle clock (tickCount times the tick interval) at each island's last
     * particle burst, compared with the cosmetic's interval in particles().
     */
    private final Map<UUID, Long> particleTicks = new HashMap<>();
    private final Map<PetSkillType, SkillSettings> skills = new EnumMap<>(PetSkillType.class);
    /**
     * Food material to hunger points. The LinkedHashMap keeps config order, which is the order the
     * alimentos listing shows.
     */
    private final Map<Material, Integer> foods = new LinkedHashMap<>();
    /**
     * The four lists are replaced whole by loadDefinitions with immutable copies and are volatile,
     * so a reader off the main thread sees either the old list or the new one.
     */
    private volatile List<PetExpeditionDefinition> expeditions = List.of();
    private volatile List<PetCosmeticDefinition> cosmetics = List.of();
    private volatile List<PetAppearanceDefinition> appearances = List.of();
    private volatile List<EntityType> allowedMobs = List.of();
    private BukkitTask tickTask;
    private BukkitTask saveTask;
    /**
     * Start index of the next tick slice; PetTickScheduler.nextCursor advances it.
     */
    private int cursor;
    /**
     * Runs of tick() so far. It sets the skull bobbing phase and, times the tick interval, the
     * clock particles() compares against.
     */
    private long tickCount;

    /**
     * Only builds the keys and helpers; nothing is read or scheduled until load.
     */
    public PetService(P_Ilhas plugin) {
        this.plugin = plugin;
        this.islandKey = new NamespacedKey(plugin, "pet_island");
        this.petKey = new NamespacedKey(plugin, "pet_id");
        this.hologramHook = new DecentHologramsHook(plugin);
        this.textureResolver = new PetTextureResolver(plugin);
    }

    /**
     * Reads pets.yml and every stored pet. A database failure throws, like the other loaders.
     */
    public void load() {
        // Definitions come first, since a new state made during this load reads the default unlock
        // lists and the level unlock definitions.
        loadDefinitions();
        textureResolver.load();
        // Clearing first means a second load replaces every state with what storage holds now.
        states.clear();
        for (Map.Entry<UUID, String> entry : plugin.getStorageService().loadPets().entrySet()) {
            // Rows of islands that no longer exist are left alone and never ticked.
            if (plugin.getIslandManager().getIsland(entry.getKey()).isEmpty()) continue;
            // Island rows whose island is missing were skipped above, so every state put here
            // belongs to a loaded island.
            try {
                PetState state = deserialize(entry.getKey(), entry.getValue());
                // A claim cut short by a restart is settled before the state reaches the map,
                // where ticks and commands could see it.
                recoverExpeditionClaim(state);
                states.put(entry.getKey(), state);
            } catch (InvalidConfigurationException | RuntimeException exception) {
                // One unreadable row is logged and skipped; that island then gets a fresh pet from
                // state() the first time it is asked for.
                plugin.getLogger().log(Level.WARNING, "Pet da ilha " + entry.getKey() + " ignorado: dados invalidos.", exception);
            }
        }
        // startTasks cancels any running timers first, so a second load does not leave two tick
        // tasks running.
        startTasks();
    }

    public void reload() {
        // Stored states are kept; only definitions and textures are read again.
        loadDefinitions();
        textureResolver.load();
        // Bodies are respawned by the next ticks with the new settings.
        for (UUID islandId : new ArrayList<>(visuals.keySet())) {
            despawnVisual(islandId);
        }
        hologramHook.reset();
        startTasks();
    }

    /**
     * Runs before the storage shuts down, so the last dirty states are written synchronously.
     */
    public void shutdown() {
        // Timers stop first, so no tick or background save runs while the final writes happen.
        cancelTasks();
        for (PetState state : states.values()) {
            // persistNow rather than saveAsync: each write finishes here, before storage closes.
            if (state.dirty()) persistNow(state);
        }
        // A copy of the keys, because despawnVisual removes entries from visuals during the loop.
        for (UUID islandId : new ArrayList<>(visuals.keySet())) {
            despawnVisual(islandId);
        }
        hologramHook.reset();
        textureResolver.shutdown();
    }

    private void startTasks() {
        cancelTasks();
        // Tick period in server ticks, at least 1; the default 2 gives ten runs a second. The
        // first run waits 20 ticks.
        long interval = Math.max(1L, config().getLong("pet.follow.tick_interval", 2L));
        // Save period converted from seconds to ticks and never below 20: 60 s gives 1200 ticks, 0
        // gives 20.
        long saveTicks = Math.max(20L, config().getLong("pet.storage.save_interval_seconds", 60L) * 20L);
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, interval);
        saveTask = Bukkit.getScheduler().runTaskTimer(plugin, this::saveDirty, saveTicks, saveTicks);
    }

    private void cancelTasks() {
        if (tickTask != null) tickTask.cancel();
        if (saveTask != null) saveTask.cancel();
        // Nulling the fields lets cancelTasks run again with nothing to cancel.
        tickTask = null;
        saveTask = null;
    }

    private YamlConfiguration config() {
        // Fetched from the config service on every call rather than held, so each caller reads
        // whatever the service holds at that moment.
        return plugin.getConfigService().get("pets.yml");
    }

    public boolean enabled() {
        return config().getBoolean("pet.enabled", true);
    }

    public boolean playerVisualToggleEnabled() {
        return config().getBoolean("pet.visual.player_toggle", true);
    }

    /**
     * Counts islands with a shown body, not all pets.
     */
    public int activeVisualCount() {
        return visuals.size();
    }

    public int pausedPetCount() {
        return paused.size();
    }

    private void loadDefinitions() {
        YamlConfiguration config = config();
        // skills and foods are cleared and refilled in place on the main thread; the four volatile
        // lists are built aside and swapped in only at the end.
        skills.clear();
        for (PetSkillType skill : PetSkillType.values()) {
            String path = "pet.evolution.skills." + skill.id();
            // A NaN or infinite bonus becomes 0, and a finite one is clamped to 0..1; 1.5 gives
            // 1.0, so a single level already reaches the 0.9 cap in bonus().
            double bonus = config.getDouble(path + ".bonus_per_level", 0.05D);
            skills.put(skill, new SkillSettings(
                    material(config.getString(path + ".icon", "BOOK"), Material.BOOK),
                    Math.max(1, Math.min(100, config.getInt(path + ".max_level", 5))),
                    Math.max(1, config.getInt(path + ".base_cost", 1)),
                    Math.max(0, config.getInt(path + ".cost_growth", 0)),
                    Double.isFinite(bonus) ? Math.max(0.0D, Math.min(1.0D, bonus)) : 0.0D,
                    config.getString(path + ".name", skill.id()),
                    config.getString(path + ".description", "")));
        }
        List<PetExpeditionDefinition> loadedExpeditions = new ArrayList<>();
        // Ids are kept as written in the config; the lookups below trim and lower-case the
        // requested id before comparing.
        for (String id : keys(config, "pet.evolution.expeditions.entries")) {
            String path = "pet.evolution.expeditions.entries." + id;
            // The config chance is a percentage; the definition keeps a fraction.
            loadedExpeditions.add(new PetExpeditionDefinition(id, config.getString(path + ".name", id),
                    material(config.getString(path + ".icon", "COMPASS"), null),
                    config.getInt(path + ".minimum_level", 1), config.getLong(path + ".duration_seconds", 600L),
                    config.getLong(path + ".rewards.pet_xp", 0L), config.getDouble(path + ".rewards.unlock_chance", 0.0D) / 100.0D,
                    config.getInt(path + ".rewards.unlock_rolls", 1), config.getStringList(path + ".rewards.commands")));
        }
        List<PetCosmeticDefinition> loadedCosmetics = new ArrayList<>();
        for (String id : keys(config, "pet.evolution.cosmetics.entries")) {
            String path = "pet.evolution.cosmetics.entries." + id;
            // Only an entry with its own unlock_level unlocks by level; the others come from
            // expeditions, defaults or admins.
            loadedCosmetics.add(new PetCosmeticDefinition(id, config.getString(path + ".name", id),
                    material(config.getString(path + ".icon", "NETHER_STAR"), null),
                    particle(config.getString(path + ".particle", "NONE")), config.getInt(path + ".particle_count", 0),
                    config.getLong(path + ".particle_interval_ticks", 10L), config.getBoolean(path + ".glowing", false),
                    config.getString(path + ".name_prefix", ""), config.getInt(path + ".unlock_level", 1),
                    config.isSet(path + ".unlock_level"), config.getDouble(path + ".expedition_weight", 0.0D)));
        }
        List<PetAppearanceDefinition> loadedAppearances = new ArrayList<>();
        // type defaults to MOB, and blank mob, skull source and skull player strings leave those
        // parts unset when the appearance is applied.
        for (String id : keys(config, "pet.evolution.collection.appearances")) {
            String path = "pet.evolution.collection.appearances." + id;
            loadedAppearances.add(new PetAppearanceDefinition(id, config.getString(path + ".name", id),
                    material(config.getString(path + ".icon", "ARMOR_STAND"), null),
                    PetVisualType.parse(config.getString(path + ".type", "MOB"), PetVisualType.MOB),
                    config.getString(path + ".mob_type", ""), config.getString(path + ".skull_source", ""),
                    config.getString(path + ".skull_player", ""), config.getInt(path + ".unlock_level", 1),
                    config.isSet(path + ".unlock_level"), config.getDouble(path + ".expedition_weight", 0.0D)));
        }
        List<EntityType> mobs = new ArrayList<>();
        // Unknown, non-living and repeated names are dropped while the first occurrence keeps its
        // place; startingMob falls back to the first entry.
        for (String raw : config.getStringList("pet.visual.customization.allowed_mobs")) {
            EntityType type = compatibleMob(raw);
            if (type != null && !mobs.contains(type)) mobs.add(type);
        }
        foods.clear();
        // Each key must name a Material, else it is skipped; its hunger value is at least 1, with
        // 10 as the default.
        for (String key : keys(config, "pet.care.foods")) {
            Material food = material(key, null);
            if (food != null) foods.put(food, Math.max(1, config.getInt("pet.care.foods." + key, 10)));
        }
        // Swapped in last, so a reader never sees a list that is still being filled.
        expeditions = List.copyOf(loadedExpeditions);
        cosmetics = List.copyOf(loadedCosmetics);
        appearances = List.copyOf(loadedAppearances);
        allowedMobs = List.copyOf(mobs);
    }

    private static Set<String> keys(YamlConfiguration config, String path) {
        // Only direct child keys; a missing section gives an empty set, so callers loop zero
        // times.
        ConfigurationSection section = config.getConfigurationSection(path);
        return section == null ? Set.of() : section.getKeys(false);
    }

    private static Material material(String raw, Material fallback) {
        // Material.matchMaterial accepts the trimmed name; a null or unmatched name gives the
        // fallback, which is null for the definition icons.
        Material material = raw == null ? null : Material.matchMaterial(raw.trim());
        return material == null ? fallback : material;
    }

    private static Particle particle(String raw) {
        // NONE, blank or unknown names give null, which particles() treats as no effect.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("NONE")) return null;
        try {
            return Particle.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Same rule as the config validation: a living, spawnable Mob type, else null.
     */
    private static EntityType compatibleMob(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            EntityType type = EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            return compatible(type) ? type : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean compatible(EntityType type) {
        // Null-safe; some entity types have no entity class, and those fail here too.
        return type != null && type.isAlive() && type.isSpawnable() && type.getEntityClass() != null
                && Mob.class.isAssignableFrom(type.getEntityClass());
    }

    /**
     * Never null: an island without a pet gets a fresh one.
     */
    public PetState state(Island island) {
        // computeIfAbsent makes sure two first calls for one island end up sharing a single new
        // state.
        return states.computeIfAbsent(island.getId(), ignored -> newState(island));
    }

    private PetState newState(Island island) {
        PetState state = new PetState(island.getId(), PetMode.FOLLOW, 100, 100, "", island.getOwner(), null,
                System.currentTimeMillis(), 0L, 0L, 0L, 0L);
        // A new pet starts with the configured default cosmetics and appearances, then gets every
        // unlock marked for level 1.
        state.resetCosmeticCollection(config().getStringList("pet.evolution.cosmetics.default_unlocked"));
        state.resetAppearanceCollection(config().getStringList("pet.evolution.collection.default_unlocked"));
        applyLevelUnlocks(state, 1);
        return state;
    }

    public String petName(Island island) {
        String custom = state(island).customName();
        if (!custom.isBlank()) return custom;
        // Without a custom name the starting_mob.name template is used, with {owner} filled in; a
        // null owner name becomes an empty string.
        return config().getString("starting_mob.name", "Pet de {owner}").replace("{owner}", Objects.toString(island.getOwnerName(), ""));
    }

    public String petMode(Island island) {
        return state(island).mode().name();
    }

    public String petMood(Island island) {
        PetCareStage stage = careStage(state(island));
        // The label key is the lower-case stage name, such as pet.labels.mood.hungry; a missing
        // label shows the stage name itself.
        return config().getString("pet.labels.mood." + stage.name().toLowerCase(Locale.ROOT), stage.name());
    }

    private PetCareStage careStage(PetState state) {
        // Checks run in order on the lower of the two values: hunger 80 and happiness 10 is
        // NEGLECTED, 30 and 90 is HUNGRY, 75 and 70 is HAPPY, 75 and 60 is NORMAL.
        int care = Math.min(state.hunger(), state.happiness());
        if (care < 15) return PetCareStage.NEGLECTED;
        if (state.hunger() < 40) return PetCareStage.HUNGRY;
        return care >= 70 ? PetCareStage.HAPPY : PetCareStage.NORMAL;
    }

    private LevelProgress progress(PetState state) {
        YamlConfiguration config = config();
        long base = Math.max(1L, config.getLong("pet.evolution.level.base_experience", 100L));
        long growth = Math.max(0L, config.getLong("pet.evolution.level.experience_growth", 50L));
        int maxLevel = Math.max(1, config.getInt("pet.evolution.level.max_level", 50));
        // With base 100 and growth 50, 320 experience pays 100 for level 2 and 150 for level 3,
        // leaving 70 of the 200 needed: level 3, 70 into it, 130 to go.
        long remaining = state.experience();
        int level = 1;
        // Level n needs base + growth * (n - 1) experience to reach level n + 1.
        while (level < maxLevel) {
            long needed = base + (growth * (level - 1L));
            if (remaining < needed) return new LevelProgress(level, remaining, needed - remaining);
            remaining -= needed;
            level++;
        }
        // At the maximum level the leftover experience stays in intoLevel and toNextLevel is 0.
        // The loop runs on every call, so callers wanting several values take one progress()
        // result.
        return new LevelProgress(level, remaining, 0L);
    }

    public int level(PetState state) {
        return progress(state).level();
    }

    public long experienceIntoLevel(PetState state) {
        return progress(state).intoLevel();
    }

    public long experienceToNextLevel(PetState state) {
        return progress(state).toNextLevel();
    }

    private int earnedSkillPoints(PetState state) {
        int every = Math.max(1, config().getInt("pet.evolution.skill_points.every_levels", 2));
        int points = Math.max(1, config().getInt("pet.evolution.skill_points.points", 1));
        // Integer division: with every 2 and points 1, level 5 gives 2 points and level 1 gives
        // none.
        return (level(state) / every) * points;
    }

    /**
     * Points paid for the current skill levels, at the cost each level had.
     */
    private int spentSkillPoints(PetState state) {
        int spent = 0;
        for (Map.Entry<PetSkillType, Integer> entry : state.skillLevels().entrySet()) {
            // Each level is charged at the cost it had when bought; with base 1 and growth 2, a
            // skill at level 3 cost 1 + 3 + 5 = 9.
            for (int level = 0; level < entry.getValue(); level++) spent += skillUpgradeCost(entry.getKey(), level);
        }
        return spent;
    }

    public int availableSkillPoints(PetState state) {
        // Spent is recomputed at today's costs and earned at today's level settings, so a config
        // change can put spent above earned; the result then stops at 0.
        return Math.max(0, earnedSkillPoints(state) - spentSkillPoints(state));
    }

    private SkillSettings skill(PetSkillType type) {
        SkillSettings settings = skills.get(type);
        // The fallback matters only for a type missing from the map, such as before
        // loadDefinitions has run.
        return settings == null ? new SkillSettings(Material.BOOK, 5, 1, 0, 0.05D, type.id(), "") : settings;
    }

    public int skillMaxLevel(PetSkillType type) {
        return skill(type).maxLevel();
    }

    public int skillUpgradeCost(PetSkillType type, int currentLevel) {
        SkillSettings settings = skill(type);
        // Cost grows by costGrowth per level already held; a negative level counts as 0, so the
        // first level costs baseCost.
        return settings.baseCost() + (settings.costGrowth() * Math.max(0, currentLevel));
    }

    public Material skillIcon(PetSkillType type) {
        return skill(type).icon();
    }

    public String skillName(PetSkillType type) {
        return skill(type).name();
    }

    public String skillDescription(PetSkillType type) {
        return skill(type).description();
    }

    /**
     * Fraction a skill adds (CARE food, COMPANION experience, LUCK unlock chance) or removes
     * (VITALITY decay, EXPLORER duration), capped at 90%.
     */
    private double bonus(PetState state, PetSkillType type) {
        // Level times bonusPerLevel: 4 levels at 0.05 give 0.2, and 20 levels give 1.0, which is
        // cut to 0.9.
        return Math.min(0.9D, state.skillLevel(type) * skill(type).bonusPerLevel());
    }

    public String skillBonusText(PetState state, PetSkillType type) {
        // VITALITY and EXPLORER reduce decay and duration, so they show a minus; a bonus of 0.15
        // prints as -15%.
        String sign = type == PetSkillType.VITALITY || type == PetSkillType.EXPLORER ? "-" : "+";
        return sign + String.format(Locale.US, "%.0f%%", bonus(state, type) * 100.0D);
    }

    public boolean canManageEvolution(Player player, Island island, String permission) {
        if (player == null || island == null) return false;
        // Admin permissions skip both the membership check and the given permission; a null or
        // blank permission only needs membership.
        if (player.hasPermission("pilhas.admin.pet") || player.hasPermission("pilhas.admin")) return true;
        return island.isMember(player.getUniqueId())
                && (permission == null || permission.isBlank() || player.hasPermission(permission));
    }

    public boolean hasCollectionBypass(Player player) {
        return player != null && (player.hasPermission("pilhas.pet.collection.bypass") || player.hasPermission("pilhas.admin.pet"));
    }

    public Iterable<PetExpeditionDefinition> expeditions() {
        // Returns the current immutable list; a later reload swaps in a new list instead of
        // changing this one.
        return expeditions;
    }

    public Iterable<PetCosmeticDefinition> cosmetics() {
        return cosmetics;
    }

    public Iterable<PetAppearanceDefinition> collectionAppearances() {
        return appearances;
    }

    public Iterable<EntityType> allowedMobTypes() {
        return allowedMobs;
    }

    private PetExpeditionDefinition expedition(String id) {
        // Null becomes an empty id, and no match gives null.
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return expeditions.stream().filter(definition -> definition.id().equals(normalized)).findFirst().orElse(null);
    }

    private PetCosmeticDefinition cosmetic(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return cosmetics.stream().filter(definition -> definition.id().equals(normalized)).findFirst().orElse(null);
    }

    public long effectiveExpeditionSeconds(PetState state, PetExpeditionDefinition definition) {
        // EXPLORER shortens the configured time, rounded and never below 1 second: 600 s at 0.2
        // gives 480 s.
        return Math.max(1L, Math.round(definition.durationSeconds() * (1.0D - bonus(state, PetSkillType.EXPLORER))));
    }

    /**
     * Seconds as "1h 05m", "4m 09s" or "7s".
     */
    public String formatDuration(long seconds) {
        // Negative input counts as 0. For example 3909 gives 1h 05m, 249 gives 4m 09s, and 42
        // gives 42s.
        long value = Math.max(0L, seconds);
        long hours = value / 3600L;
        long minutes = (value % 3600L) / 60L;
        if (hours > 0L) return String.format(Locale.ROOT, "%dh %02dm", hours, minutes);
        if (minutes > 0L) return String.format(Locale.ROOT, "%dm %02ds", minutes, value % 60L);
        return value + "s";
    }

    /**
     * Adds experience scaled by COMPANION, unlocks level rewards and tells online members about a
     * new level.
     */
    private void gainExperience(Island island, PetState state, long amount) {
        if (amount <= 0L) return;
        int before = level(state);
        // COMPANION scales the gain before it is added: 5 at 0.1 gives round(5.5) = 6.
        state.addExperience(Math.round(amount * (1.0D + bonus(state, PetSkillType.COMPANION))));
        announceLevel(island, state, before);
    }

    private void announceLevel(Island island, PetState state, int before) {
        int after = level(state);
        // Only a rise counts. Unlocks compare against the new level with <=, so a jump over
        // several levels still unlocks everything on the way.
        if (after <= before) return;
        applyLevelUnlocks(state, after);
        // Every member in the map is told, the owner included if listed; members who are offline
        // are skipped.
        for (UUID memberId : island.getMembers().keySet()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                plugin.getLanguageService().send(member, "pet.level_up", Map.of("name", petName(island), "level", String.valueOf(after)));
            }
        }
    }

    private void applyLevelUnlocks(PetState state, int level) {
        for (PetCosmeticDefinition definition : cosmetics) {
            // Only definitions flagged unlockOnLevel take part, and any of those at or below the
            // given level is unlocked.
            if (definition.unlockOnLevel() && definition.unlockLevel() <= level) state.unlockCosmetic(definition.id());
        }
        for (PetAppearanceDefinition definition : appearances) {
            if (definition.unlockOnLevel() && definition.unlockLevel() <= level) state.unlockAppearance(definition.id());
        }
    }

    public PetEvolutionSnapshot evolutionSnapshot(Island island) {
        PetState state = state(island);
        // One progress() result feeds the level fields; the expedition part below is null when no
        // expedition is active.
        LevelProgress progress = progress(state);
        Map<String, Integer> skillLevels = new HashMap<>();
        state.skillLevels().forEach((type, level) -> skillLevels.put(type.id(), level));
        long now = System.currentTimeMillis();
        PetExpeditionSnapshot expedition = state.hasActiveExpedition()
                ? new PetExpeditionSnapshot(state.expeditionId(), state.expeditionStartedAt(), state.expeditionEndsAt(),
                state.expeditionStartedBy(), true, state.expeditionReady(now), remainingSeconds(state, now))
                : null;
        int earned = earnedSkillPoints(state);
        int spent = spentSkillPoints(state);
        return new PetEvolutionSnapshot(progress.level(), state.experience(), progress.intoLevel(), progress.toNextLevel(),
                earned, spent, Math.max(0, earned - spent), skillLevels, state.activeCosmetic(), state.unlockedCosmetics(),
                state.unlockedAppearances(), expedition, state.expeditionsCompleted(), state.lastExpeditionReward());
    }

    private static long remainingSeconds(PetState state, long now) {
        // Ceiling division, so 1500 ms left shows 2 s; a time already past gives 0.
        return Math.max(0L, (state.expeditionEndsAt() - now + 999L) / 1000L);
    }

    private ApiResult<PetEvolutionSnapshot> evolutionCheck(Player player, Island island, String permission) {
        // A null result means every check passed. The order decides which failure the player sees:
        // disabled, then missing island, then permission.
        if (!enabled()) return ApiResult.failure("PET_DISABLED", "Pet system is disabled");
        if (island == null) return ApiResult.failure("ISLAND_NOT_FOUND", "Island not found");
        if (!canManageEvolution(player, island, permission)) return ApiResult.failure("NO_PERMISSION", "Missing permission");
        return null;
    }

    public ApiResult<PetEvolutionSnapshot> upgradeSkill(Player player, Island island, PetSkillType skill) {
        ApiResult<PetEvolutionSnapshot> failure = evolutionCheck(player, island, "pilhas.pet.skills");
        if (failure != null) return failure;
        if (skill == null) return ApiResult.failure("INVALID_SKILL", "");
        PetState state = state(island);
        int current = state.skillLevel(skill);
        // The max check comes before the cost, so a maxed skill reports SKILL_MAXED rather than
        // NOT_ENOUGH_POINTS.
        if (current >= skillMaxLevel(skill)) return ApiResult.failure("SKILL_MAXED", skillName(skill));
        int cost = skillUpgradeCost(skill, current);
        if (availableSkillPoints(state) < cost) return ApiResult.failure("NOT_ENOUGH_POINTS", String.valueOf(cost));
        // No synchronous write here, unlike starting or claiming an expedition and changing the
        // appearance.
        state.setSkillLevel(skill, current + 1);
        return ApiResult.success("SKILL_UPGRADED", skillName(skill), evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> startExpedition(Player player, Island island, String expeditionId) {
        ApiResult<PetEvolutionSnapshot> failure = evolutionCheck(player, island, "pilhas.pet.expeditions");
        if (failure != null) return failure;
        PetExpeditionDefinition definition = expedition(expeditionId);
        if (definition == null) return ApiResult.failure("EXPEDITION_NOT_FOUND", String.valueOf(expeditionId));
        PetState state = state(island);
        if (state.hasActiveExpedition()) return ApiResult.failure("EXPEDITION_ACTIVE", state.expeditionId());
        if (level(state) < definition.minimumLevel()) return ApiResult.failure("LEVEL_TOO_LOW", String.valueOf(definition.minimumLevel()));
        // The lower of hunger and happiness is compared, and the default of 0 never blocks a
        // start.
        int minimumCare = config().getInt("pet.evolution.expeditions.minimum_care", 0);
        if (Math.min(state.hunger(), state.happiness()) < minimumCare) return ApiResult.failure("CARE_TOO_LOW", String.valueOf(minimumCare));
        long now = System.currentTimeMillis();
        // The end time uses the EXPLORER-shortened duration, so a skill upgraded later does not
        // change a running expedition.
        state.startExpedition(definition.id(), now, now + (effectiveExpeditionSeconds(state, definition) * 1000L), player.getUniqueId());
        // The start only counts once it is stored; on a failed write the expedition is cleared
        // again, so memory matches storage.
        if (!persistNow(state)) {
            state.clearExpedition();
            return ApiResult.failure("STORAGE_ERROR", "");
        }
        // The pet is away until the expedition ends.
        pause(island.getId());
        return ApiResult.success("EXPEDITION_STARTED", definition.displayName(), evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> claimExpedition(Player player, Island island) {
        ApiResult<PetEvolutionSnapshot> failure = evolutionCheck(player, island, "pilhas.pet.expeditions");
        if (failure != null) return failure;
        return claim(island, player);
    }

    /**
     * The rewards are stored (REWARDS_PERSISTED) before any reward command runs; a failed write
     * rolls everything back to ACTIVE. A restart in between finishes the claim without the
     * commands.
     */
    private ApiResult<PetEvolutionSnapshot> claim(Island island, Player actor) {
        PetState state = state(island);
        if (!state.hasActiveExpedition()) return ApiResult.failure("NO_EXPEDITION", "");
        // An early exit with the same code; beginExpeditionClaim below is the step that actually
        // holds back a second claim.
        if (state.expeditionClaimInProgress()) return ApiResult.failure("CLAIM_IN_PROGRESS", "");
        long now = System.currentTimeMillis();
        // The not-ready failure carries the time left as text for the message.
        if (!state.expeditionReady(now)) return ApiResult.failure("EXPEDITION_NOT_READY", formatDuration(remainingSeconds(state, now)));
        if (!state.beginExpeditionClaim()) return ApiResult.failure("CLAIM_IN_PROGRESS", "");
        // If the definition has left the config since the start, this is null: the claim still
        // completes, with no experience, no unlocks and no commands.
        PetExpeditionDefinition definition = expedition(state.expeditionId());
        // Values taken before any reward, so restoreClaimRewardState can put them back if the
        // write fails.
        long previousExperience = state.experience();
        Set<String> previousCosmetics = state.unlockedCosmetics();
        Set<String> previousAppearances = state.unlockedAppearances();
        String previousReward = state.lastExpeditionReward();
        int levelBefore = level(state);
        List<String> rewards = new ArrayList<>();
        if (definition != null) {
            long experience = Math.round(definition.petExperience() * (1.0D + bonus(state, PetSkillType.COMPANION)));
            state.addExperience(experience);
            if (experience > 0L) rewards.add("+" + experience + " XP");
            rewards.addAll(rollUnlocks(state, definition));
        }
        // Level unlocks are applied before the write, so they are stored together with the
        // rewards.
        applyLevelUnlocks(state, level(state));
        String summary = String.join(", ", rewards);
        // The status changes in memory before the write. Once the write succeeds, a restart from
        // here on finishes the claim on load without running commands.
        state.markExpeditionRewardsPersisted(summary);
        if (!persistNow(state)) {
            // Both restores are needed: one undoes the rewards and the other returns the status to
            // ACTIVE.
            state.restoreClaimRewardState(previousExperience, previousCosmetics, previousAppearances, previousReward);
            state.restorePreparedExpeditionClaim();
            return ApiResult.failure("STORAGE_ERROR", "");
        }
        // Commands run only after the rewards are stored.
        if (definition != null) runRewardCommands(island, state, definition, actor);
        state.finishExpedition(summary);
        // This write's result is not checked, since the claim is already paid; a failure leaves
        // the state dirty for the periodic save.
        persistNow(state);
        // Compared with the level from before the reward experience, so a level gained by the
        // claim is announced here.
        announceLevel(island, state, levelBefore);
        return ApiResult.success("EXPEDITION_CLAIMED", summary, evolutionSnapshot(island));
    }

    private List<String> rollUnlocks(PetState state, PetExpeditionDefinition definition) {
        // The pool holds only locked cosmetics and appearances with a positive weight.
        List<Candidate> pool = new ArrayList<>();
        for (PetCosmeticDefinition cosmetic : cosmetics) {
            if (cosmetic.expeditionWeight() > 0.0D && !state.hasCosmetic(cosmetic.id())) {
                pool.add(new Candidate(cosmetic.id(), cosmetic.displayName(), cosmetic.expeditionWeight(), true));
            }
        }
        for (PetAppearanceDefinition appearance : appearances) {
            if (appearance.expeditionWeight() > 0.0D && !state.hasAppearance(appearance.id())) {
                pool.add(new Candidate(appearance.id(), appearance.displayName(), appearance.expeditionWeight(), false));
            }
        }
        // LUCK raises the chance per roll, capped at 1: 0.25 at 0.2 gives 0.3.
        double chance = Math.min(1.0D, definition.unlockChance() * (1.0D + bonus(state, PetSkillType.LUCK)));
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<String> unlocked = new ArrayList<>();
        // Each roll first passes the chance test, then picks by weight. The pick leaves the pool,
        // so one claim never unlocks an item twice, and rolls stop once the pool is empty.
        for (int roll = 0; roll < definition.unlockRolls() && !pool.isEmpty(); roll++) {
            if (random.nextDouble() >= chance) continue;
            // Weighted pick: with weights 1 and 3 the total is 4; a draw of 2.5 becomes 1.5 after
            // the first and -1.5 after the second, so the second is chosen.
            double pick = random.nextDouble() * pool.stream().mapToDouble(Candidate::weight).sum();
            // The last candidate is the default in case rounding leaves the draw at or above 0
            // after every subtraction.
            Candidate chosen = pool.get(pool.size() - 1);
            for (Candidate candidate : pool) {
                pick -= candidate.weight();
                if (pick < 0.0D) {
                    chosen = candidate;
                    break;
                }
            }
            pool.remove(chosen);
            if (chosen.cosmetic()) state.unlockCosmetic(chosen.id());
            else state.unlockAppearance(chosen.id());
            unlocked.add(chosen.name());
        }
        return unlocked;
    }

    private void runRewardCommands(Island island, PetState state, PetExpeditionDefinition definition, Player actor) {
        // {player} is the claiming player; for a claim with no actor it is the member who started
        // the expedition, else the owner's name.
        String playerName = actor != null ? actor.getName() : island.getOwnerName();
        if (actor == null && state.expeditionStartedBy() != null && island.getMembers().get(state.expeditionStartedBy()) != null) {
            playerName = island.getMembers().get(state.expeditionStartedBy()).getName();
        }
        for (String raw : definition.commands()) {
            // {pet} has runs of whitespace and control characters turned into one underscore each,
            // so a name such as "Rex  Jr" becomes Rex_Jr and stays one argument.
            String command = raw.replace("{player}", playerName).replace("{owner}", island.getOwnerName())
                    .replace("{island}", island.getId().toString()).replace("{pet}", petName(island).replaceAll("[\\s\\p{Cntrl}]+", "_")).trim();
            // A leading slash is removed, since dispatchCommand takes the command without it; a
            // command that ends up blank is skipped.
            if (command.startsWith("/")) command = command.substring(1);
            if (command.isBlank()) continue;
            // Commands run on the console one at a time; a failing command is logged and the rest
            // still run.
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Falha no comando de recompensa da expedicao " + definition.id() + ": " + command, exception);
            }
        }
    }

    public ApiResult<PetEvolutionSnapshot> cancelExpedition(Player player, Island island) {
        ApiResult<PetEvolutionSnapshot> failure = evolutionCheck(player, island, "pilhas.pet.expeditions");
        if (failure != null) return failure;
        return cancelExpedition(island);
    }

    private ApiResult<PetEvolutionSnapshot> cancelExpedition(Island island) {
        PetState state = state(island);
        // No rewards are given. A claim in progress cannot be cancelled, and the next tick sees no
        // expedition and can show the pet again.
        if (!state.hasActiveExpedition()) return ApiResult.failure("NO_EXPEDITION", "");
        if (state.expeditionClaimInProgress()) return ApiResult.failure("CLAIM_IN_PROGRESS", "");
        state.clearExpedition();
        return ApiResult.success("EXPEDITION_CANCELLED", evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> selectCosmetic(Player player, Island island, String cosmeticId) {
        ApiResult<PetEvolutionSnapshot> failure = evolutionCheck(player, island, null);
        if (failure != null) return failure;
        PetState state = state(island);
        String id = cosmeticId == null ? "" : cosmeticId.trim().toLowerCase(Locale.ROOT);
        PetCosmeticDefinition definition = cosmetic(id);
        // "none" clears the cosmetic and needs no unlock; any other id must exist and be unlocked,
        // unless the player has the collection bypass.
        if (!id.equals("none")) {
            if (definition == null) return ApiResult.failure("COSMETIC_NOT_FOUND", id);
            if (!state.hasCosmetic(id) && !hasCollectionBypass(player)) return ApiResult.failure("COSMETIC_LOCKED", definition.displayName());
        }
        // Glow is updated on a live body at once, and the cached name line is dropped so the next
        // tick redraws it with the new prefix.
        state.setActiveCosmetic(id);
        Entity body = liveBody(island.getId());
        if (body != null) body.setGlowing(definition != null && definition.glowing());
        nameLines.remove(island.getId());
        return ApiResult.success("COSMETIC_SELECTED", definition == null ? id : definition.displayName(), evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> applyCollectionAppearance(Player player, Island island, String appearanceId) {
        ApiResult<PetEvolutionSnapshot> failure = evolutionCheck(player, island, null);
        if (failure != null) return failure;
        String id = appearanceId == null ? "" : appearanceId.trim().toLowerCase(Locale.ROOT);
        PetAppearanceDefinition definition = appearances.stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
        if (definition == null) return ApiResult.failure("APPEARANCE_NOT_FOUND", id);
        PetState state = state(island);
        // The collection lock is checked first, then the same access rules as a manual change.
        if (!state.hasAppearance(id) && !hasCollectionBypass(player)) return ApiResult.failure("APPEARANCE_LOCKED", definition.displayName());
        ApiResult<PetAppearanceSnapshot> access = appearanceAccess(player, island);
        if (!access.success()) return ApiResult.failure(access.code(), access.message());
        // A MOB entry clears the skull data; a skull entry keeps the current mob override, so
        // switching back to MOB shows that mob again.
        boolean mob = definition.visualType() == PetVisualType.MOB;
        ApiResult<PetAppearanceSnapshot> changed = changeAppearance(island, player.getUniqueId(), "COLLECTION", definition.visualType(),
                mob ? definition.mobType() : state.mobTypeOverride(), mob ? "" : definition.skullSource(), mob ? "" : definition.skullPlayer());
        if (!changed.success()) return ApiResult.failure(changed.code(), changed.message());
        return ApiResult.success("APPEARANCE_APPLIED", definition.displayName(), evolutionSnapshot(island));
    }

    /**
     * Codes shared with the appearance results use the same messages; the others map to
     * pet.evolution.&lt;code&gt;, with {detail} taken from the result message.
     */
    public void sendEvolutionResult(Player player, ApiResult<PetEvolutionSnapshot> result) {
        if (player == null || result == null) return;
        // Appearance codes can arrive here because applyCollectionAppearance passes them through.
        // Any other code becomes a lower-case key: NOT_ENOUGH_POINTS goes to
        // pet.evolution.not_enough_points, with {detail} set to the needed cost.
        String path = switch (result.code()) {
            case "NO_PERMISSION" -> "general.no_permission";
            case "STORAGE_ERROR" -> "island.storage_error";
            case "PET_DISABLED" -> "pet.disabled";
            case "ISLAND_NOT_FOUND" -> "island.no_island";
            case "OWNER_ONLY" -> "pet.appearance.owner_only";
            case "PET_HIDDEN" -> "pet.appearance.hidden";
            case "CUSTOMIZATION_DISABLED" -> "pet.appearance.disabled";
            case "MOB_NOT_ALLOWED" -> "pet.appearance.invalid_mob";
            case "INVALID_SKULL_TEXTURE" -> "pet.appearance.invalid_texture";
            case "INVALID_PLAYER_SKIN" -> "pet.appearance.invalid_player";
            case "CANCELLED" -> "pet.appearance.cancelled";
            default -> "pet.evolution." + result.code().toLowerCase(Locale.ROOT);
        };
        plugin.getLanguageService().send(player, path, Map.of("detail", result.message()));
    }

    private ApiResult<PetEvolutionSnapshot> adminCheck(Island island) {
        // No permission check here, unlike evolutionCheck; only the system switch and the island
        // are checked.
        if (!enabled()) return ApiResult.failure("PET_DISABLED", "Pet system is disabled");
        return island == null ? ApiResult.failure("ISLAND_NOT_FOUND", "Island not found") : null;
    }

    public ApiResult<PetEvolutionSnapshot> setExperienceAdmin(Island island, long experience) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        PetState state = state(island);
        // Lowering experience removes nothing already unlocked, because announceLevel only acts on
        // a rise.
        int before = level(state);
        state.setExperience(experience);
        announceLevel(island, state, before);
        return ApiResult.success("EXPERIENCE_SET", evolutionSnapshot(island));
    }

    /**
     * A negative amount removes experience, down to 0.
     */
    public ApiResult<PetEvolutionSnapshot> addExperienceAdmin(Island island, long amount) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        PetState state = state(island);
        int before = level(state);
        if (amount >= 0L) state.addExperience(amount);
        else state.setExperience(Math.max(0L, state.experience() + amount));
        announceLevel(island, state, before);
        return ApiResult.success("EXPERIENCE_ADDED", evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> resetEvolutionAdmin(Island island) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        PetState state = state(island);
        // Defaults come from the same lists a new pet gets, then the level-1 unlocks are added
        // again.
        state.resetEvolution(config().getStringList("pet.evolution.cosmetics.default_unlocked"),
                config().getStringList("pet.evolution.collection.default_unlocked"));
        applyLevelUnlocks(state, 1);
        // The body is rebuilt, so it shows whatever the reset changed.
        refreshVisual(island);
        return ApiResult.success("EVOLUTION_RESET", evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> resetSkillsAdmin(Island island) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        state(island).resetSkills();
        return ApiResult.success("SKILLS_RESET", evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> finishExpeditionAdmin(Island island) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        PetState state = state(island);
        if (!state.hasActiveExpedition()) return ApiResult.failure("NO_EXPEDITION", "");
        if (state.expeditionClaimInProgress()) return ApiResult.failure("CLAIM_IN_PROGRESS", "");
        // The end time is pulled to now, but not before the start, so expeditionReady passes;
        // claim then runs with no actor.
        state.setExpeditionEndsAt(Math.max(state.expeditionStartedAt(), System.currentTimeMillis()));
        return claim(island, null);
    }

    public ApiResult<PetEvolutionSnapshot> cancelExpeditionAdmin(Island island) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        return failure != null ? failure : cancelExpedition(island);
    }

    public ApiResult<PetEvolutionSnapshot> unlockAllAdmin(Island island) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        PetState state = state(island);
        // Unlocks every defined item, whatever its level or weight.
        cosmetics.forEach(definition -> state.unlockCosmetic(definition.id()));
        appearances.forEach(definition -> state.unlockAppearance(definition.id()));
        return ApiResult.success("UNLOCKED_ALL", evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> resetCollectionAdmin(Island island) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        PetState state = state(island);
        state.resetCosmeticCollection(config().getStringList("pet.evolution.cosmetics.default_unlocked"));
        state.resetAppearanceCollection(config().getStringList("pet.evolution.collection.default_unlocked"));
        // The cached name line is dropped so the next tick redraws it.
        nameLines.remove(island.getId());
        return ApiResult.success("COLLECTION_RESET", evolutionSnapshot(island));
    }

    public ApiResult<PetEvolutionSnapshot> restoreCareAdmin(Island island) {
        ApiResult<PetEvolutionSnapshot> failure = adminCheck(island);
        if (failure != null) return failure;
        PetState state = state(island);
        state.setHunger(100);
        state.setHappiness(100);
        // Decay restarts from now, so time that has already passed does not lower the restored
        // values at once.
        state.setLastDecayAt(System.currentTimeMillis());
        return ApiResult.success("CARE_RESTORED", evolutionSnapshot(island));
    }

    public PetAppearanceSnapshot appearance(Island island) {
        PetState state = state(island);
        return appearanceSnapshot(state.visualTypeOverride(), state.mobTypeOverride(), state.skullSourceOverride(), state.skullPlayerOverride());
    }

    /**
     * Fills the defaults: the configured body type and starting_mob's mob. A skull without a source
     * or player shows the owner's head.
     */
    private PetAppearanceSnapshot appearanceSnapshot(PetVisualType visual, String mob, String skullSource, String skullPlayer) {
        // A null or DEFAULT type shows pet.visual.default_type, itself MOB when unreadable; a mob
        // override is upper-cased.
        PetVisualType type = visual == null || visual == PetVisualType.DEFAULT
                ? PetVisualType.parse(config().getString("pet.visual.default_type", "MOB"), PetVisualType.MOB) : visual;
        EntityType startingMob = startingMob();
        // A blank mob override shows starting_mob's type, or an empty string when none resolves.
        String mobType = mob == null || mob.isBlank() ? (startingMob == null ? "" : startingMob.name()) : mob.toUpperCase(Locale.ROOT);
        // customized reflects the raw overrides: only a skull player set still counts as
        // customized even though the shown type comes from the default.
        boolean customized = (visual != null && visual != PetVisualType.DEFAULT) || !blank(mob) || !blank(skullSource) || !blank(skullPlayer);
        return new PetAppearanceSnapshot(type, mobType, skullSource, skullPlayer, customized);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private EntityType startingMob() {
        // starting_mob.type must be a compatible mob; otherwise the first allowed mob is used, and
        // with none allowed the result is null.
        EntityType type = compatibleMob(config().getString("starting_mob.type", "CAT"));
        if (type != null) return type;
        List<EntityType> mobs = allowedMobs;
        return mobs.isEmpty() ? null : mobs.get(0);
    }

    public boolean canUseMobType(Player player, Island island, EntityType type) {
        // The allowed list applies every time; the per-mob permission, such as
        // pilhas.pet.appearance.mob.cat for CAT, only when per_mob_permission is on and a player
        // is given.
        if (type == null || !allowedMobs.contains(type)) return false;
        if (!config().getBoolean("pet.visual.customization.per_mob_permission", false) || player == null) return true;
        return player.hasPermission("pilhas.pet.appearance.mob." + type.name().toLowerCase(Locale.ROOT))
                || player.hasPermission("pilhas.admin.pet.appearance");
    }

    /**
     * The checks every player-driven appearance change passes. A null island fails.
     */
    public ApiResult<PetAppearanceSnapshot> appearanceAccess(Player player, Island island) {
        if (!enabled()) return ApiResult.failure("PET_DISABLED", "Pet system is disabled");
        if (player == null || island == null) return ApiResult.failure("ISLAND_NOT_FOUND", "Island not found");
        if (!config().getBoolean("pet.visual.customization.enabled", true)) {
            return ApiResult.failure("CUSTOMIZATION_DISABLED", "Pet customization is disabled");
        }
        // Admins skip the membership, base permission and owner_only checks, but the hidden check
        // below still applies to them.
        boolean admin = player.hasPermission("pilhas.admin.pet.appearance") || player.hasPermission("pilhas.admin.pet")
                || player.hasPermission("pilhas.admin");
        if (!admin && (!player.hasPermission("pilhas.pet.appearance") || !island.isMember(player.getUniqueId()))) {
            return ApiResult.failure("NO_PERMISSION", "Missing permission pilhas.pet.appearance");
        }
        if (!admin && config().getBoolean("pet.visual.customization.owner_only", true) && !player.getUniqueId().equals(island.getOwner())) {
            return ApiResult.failure("OWNER_ONLY", "Only the island owner can change the pet");
        }
        // A player who hid the pet must show it again before changing it.
        if (state(island).isVisualHidden(player.getUniqueId())) return ApiResult.failure("PET_HIDDEN", "The pet is hidden for this player");
        return ApiResult.success("ACCESS_GRANTED", appearance(island));
    }

    public ApiResult<PetAppearanceSnapshot> setVisualType(Player player, Island island, PetVisualType type) {
        ApiResult<PetAppearanceSnapshot> access = appearanceAccess(player, island);
        return access.success() ? visualTypeChange(island, type, player.getUniqueId(), "PLAYER") : access;
    }

    public ApiResult<PetAppearanceSnapshot> setMobType(Player player, Island island, EntityType type) {
        ApiResult<PetAppearanceSnapshot> access = appearanceAccess(player, island);
        if (!access.success()) return access;
        if (!canUseMobType(player, island, type)) return ApiResult.failure("MOB_NOT_ALLOWED", String.valueOf(type));
        return mobTypeChange(island, type, player.getUniqueId(), "PLAYER");
    }

    public ApiResult<PetAppearanceSnapshot> setSkullTexture(Player player, Island island, String source) {
        ApiResult<PetAppearanceSnapshot> access = appearanceAccess(player, island);
        return access.success() ? skullTextureChange(island, source, player.getUniqueId(), "PLAYER") : access;
    }

    public ApiResult<PetAppearanceSnapshot> setSkullPlayer(Player player, Island island, String playerName) {
        ApiResult<PetAppearanceSnapshot> access = appearanceAccess(player, island);
        return access.success() ? skullPlayerChange(island, playerName, player.getUniqueId(), "PLAYER") : access;
    }

    public ApiResult<PetAppearanceSnapshot> resetAppearance(Player player, Island island) {
        ApiResult<PetAppearanceSnapshot> access = appearanceAccess(player, island);
        // A null type and blank overrides bring the default appearance back.
        return access.success() ? changeAppearance(island, player.getUniqueId(), "PLAYER", null, "", "", "") : access;
    }

    private ApiResult<PetAppearanceSnapshot> systemCheck(Island island) {
        if (!enabled()) return ApiResult.failure("PET_DISABLED", "Pet system is disabled");
        // System calls skip membership, permissions, owner_only and the hidden check.
        return island == null ? ApiResult.failure("ISLAND_NOT_FOUND", "Island not found") : null;
    }

    public ApiResult<PetAppearanceSnapshot> setVisualTypeSystem(Island island, PetVisualType type, String source) {
        ApiResult<PetAppearanceSnapshot> failure = systemCheck(island);
        return failure != null ? failure : visualTypeChange(island, type, null, source);
    }

    /**
     * Trusted callers skip the allowed list, but the type must still be a living, spawnable Mob.
     */
    public ApiResult<PetAppearanceSnapshot> setMobTypeSystem(Island island, EntityType type, String source) {
        ApiResult<PetAppearanceSnapshot> failure = systemCheck(island);
        if (failure != null) return failure;
        if (!compatible(type)) return ApiResult.failure("MOB_NOT_ALLOWED", String.valueOf(type));
        return mobTypeChange(island, type, null, source);
    }

    public ApiResult<PetAppearanceSnapshot> setSkullTextureSystem(Island island, String texture, String source) {
        ApiResult<PetAppearanceSnapshot> failure = systemCheck(island);
        return failure != null ? failure : skullTextureChange(island, texture, null, source);
    }

    public ApiResult<PetAppearanceSnapshot> setSkullPlayerSystem(Island island, String playerName, String source) {
        ApiResult<PetAppearanceSnapshot> failure = systemCheck(island);
        return failure != null ? failure : skullPlayerChange(island, playerName, null, source);
    }

    public ApiResult<PetAppearanceSnapshot> resetAppearanceSystem(Island island, String source) {
        ApiResult<PetAppearanceSnapshot> failure = systemCheck(island);
        return failure != null ? failure : changeAppearance(island, null, source, null, "", "", "");
    }

    private ApiResult<PetAppearanceSnapshot> visualTypeChange(Island island, PetVisualType type, UUID actorId, String source) {
        // The other overrides are kept, so only the shown type changes.
        if (type == null) return ApiResult.failure("INVALID_VISUAL_TYPE", "Unknown visual type");
        PetState state = state(island);
        return changeAppearance(island, actorId, source, type, state.mobTypeOverride(), state.skullSourceOverride(), state.skullPlayerOverride());
    }

    private ApiResult<PetAppearanceSnapshot> mobTypeChange(Island island, EntityType type, UUID actorId, String source) {
        PetState state = state(island);
        // Setting a mob also sets the type to MOB. type is not null here, since both callers
        // reject null before this.
        return changeAppearance(island, actorId, source, PetVisualType.MOB, type.name(), state.skullSourceOverride(), state.skullPlayerOverride());
    }

    private ApiResult<PetAppearanceSnapshot> skullTextureChange(Island island, String texture, UUID actorId, String source) {
        String value = texture == null ? "" : texture.trim();
        int maxLength = config().getInt("pet.visual.customization.max_texture_length", 8192);
        // The trimmed source must be non-blank, at most max_texture_length characters (default
        // 8192) and accepted by the resolver; a texture clears the skull player.
        if (value.isBlank() || value.length() > maxLength || !textureResolver.isSupportedSource(value)) {
            return ApiResult.failure("INVALID_SKULL_TEXTURE", "Unsupported skull texture");
        }
        return changeAppearance(island, actorId, source, PetVisualType.SKULL, state(island).mobTypeOverride(), value, "");
    }

    private ApiResult<PetAppearanceSnapshot> skullPlayerChange(Island island, String playerName, UUID actorId, String source) {
        String value = playerName == null ? "" : playerName.trim();
        // Usernames of 3 to 16 letters, digits or underscores; a player skin clears the texture
        // source.
        if (!value.matches("[A-Za-z0-9_]{3,16}")) return ApiResult.failure("INVALID_PLAYER_SKIN", "Invalid player name");
        return changeAppearance(island, actorId, source, PetVisualType.SKULL, state(island).mobTypeOverride(), "", value);
    }

    /**
     * Fires the cancellable event, stores the new overrides (rolled back when the write fails),
     * rebuilds the body and fires the after event.
     */
    private ApiResult<PetAppearanceSnapshot> changeAppearance(Island island, UUID actorId, String source, PetVisualType visual,
                                                              String mob, String skullSource, String skullPlayer) {
        PetState state = state(island);
        // previous and requested are full snapshots with defaults filled in, so listeners compare
        // what is shown rather than raw overrides.
        PetAppearanceSnapshot previous = appearance(island);
        PetAppearanceSnapshot requested = appearanceSnapshot(visual, mob, skullSource, skullPlayer);
        PetAppearanceChangeEvent event = new PetAppearanceChangeEvent(island.getId(), actorId, previous, requested, source);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled change returns before anything is written.
        if (event.isCancelled()) return ApiResult.failure("CANCELLED", "The change was cancelled");
        // Old overrides are kept so a failed write can restore them.
        PetVisualType oldVisual = state.visualTypeOverride();
        String oldMob = state.mobTypeOverride();
        String oldSource = state.skullSourceOverride();
        String oldPlayer = state.skullPlayerOverride();
        writeOverrides(state, visual, mob, skullSource, skullPlayer);
        // Stored synchronously; the body is rebuilt and the after event fired only once storage
        // confirms.
        if (!persistNow(state)) {
            writeOverrides(state, oldVisual, oldMob, oldSource, oldPlayer);
            return ApiResult.failure("STORAGE_ERROR", "The pet could not be saved");
        }
        refreshVisual(island);
        // Read back after the write, so the after event carries the appearance as actually stored.
        PetAppearanceSnapshot current = appearance(island);
        Bukkit.getPluginManager().callEvent(new PetAppearanceChangedEvent(island.getId(), actorId, previous, current, source));
        return ApiResult.success("APPEARANCE_UPDATED", current);
    }

    private static void writeOverrides(PetState state, PetVisualType visual, String mob, String skullSource, String skullPlayer) {
        state.setVisualTypeOverride(visual);
        state.setMobTypeOverride(mob);
        // The two skull setters clear each other only for a non-blank value.
        state.setSkullSourceOverride("");
        state.setSkullPlayerOverride("");
        // A source with a blank player keeps only the source; both blank leaves both cleared.
        if (!blank(skullSource)) state.setSkullSourceOverride(skullSource);
        if (!blank(skullPlayer)) state.setSkullPlayerOverride(skullPlayer);
    }

    public void onIslandCreated(Island island) {
        if (island == null || !enabled()) return;
        // Any stored state for this island id is replaced by a fresh one, and the save is queued.
        PetState state = newState(island);
        states.put(island.getId(), state);
        saveAsync(state);
        Location home = island.getHome() == null ? null : island.getHome().toLocation();
        // Without a home, no body is spawned here; the tick shows the pet later from the home or
        // the follow target.
        if (home != null) spawnVisual(island, state, home);
    }

    /**
     * Runs inside a full reset, before it is saved: the pet starts over.
     */
    public void resetForFullIslandReset(Island island) {
        // The pause flag is cleared too, so the next tick decides afresh whether to show the pet.
        despawnVisual(island.getId());
        paused.remove(island.getId());
        states.put(island.getId(), newState(island));
    }

    /**
     * The reset is stored; the pet is written too and comes back on the next ticks.
     */
    public void onIslandReset(Island island) {
        if (island == null) return;
        // The body goes now and the tick spawns it again; the state is written in the background.
        despawnVisual(island.getId());
        saveAsync(state(island));
    }

    public void onIslandDeleted(UUID islandId) {
        if (islandId == null) return;
        despawnVisual(islandId);
        // Memory is cleared first; the row is then deleted by a null save on the storage queue.
        states.remove(islandId);
        paused.remove(islandId);
        try {
            plugin.getStorageService().submitIsland(() -> plugin.getStorageService().savePet(islandId, null));
        } catch (RuntimeException exception) {
            // A rejected submit is only logged, so the row can stay in storage while the pet is
            // gone from memory.
            plugin.getLogger().log(Level.WARNING, "Nao foi possivel apagar o pet da ilha " + islandId, exception);
        }
    }

    private void saveDirty() {
        for (PetState state : states.values()) {
            // Runs on the save timer; each dirty state is queued as a separate write.
            if (state.dirty()) saveAsync(state);
        }
    }

    /**
     * The state is serialized here, on the main thread; a failed write marks it dirty again.
     */
    private void saveAsync(PetState state) {
        // The state is turned into text here, before the queue runs, so the write stores the state
        // as it was at this moment.
        String data = serialize(state);
        // Dirty is cleared as soon as the text is taken; a failed or rejected write sets it again
        // for the next saveDirty.
        state.clearDirty();
        UUID islandId = state.islandId();
        try {
            plugin.getStorageService().submitIsland(() -> plugin.getStorageService().savePet(islandId, data))
                    .whenComplete((saved, error) -> {
                        // The result must be exactly TRUE; false or null counts as a failure.
                        if (error != null || !Boolean.TRUE.equals(saved)) state.markDirty();
                    });
        } catch (RuntimeException exception) {
            state.markDirty();
        }
    }

    /**
     * Blocks until the storage thread confirms the write.
     */
    private boolean persistNow(PetState state) {
        String data = serialize(state);
        state.clearDirty();
        boolean saved;
        try {
            saved = plugin.getStorageService().savePet(state.islandId(), data);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Falha ao salvar o pet da ilha " + state.islandId(), exception);
            saved = false;
        }
        // False from an exception or from a false result leaves the state dirty for the periodic
        // save.
        if (!saved) state.markDirty();
        return saved;
    }

    /**
     * A claim cut short by a restart: a prepared claim goes back to ACTIVE, and a claim whose
     * rewards were stored is finished (its commands are not run again).
     */
    private void recoverExpeditionClaim(PetState state) {
        if (state.expeditionStatus() == PetExpeditionStatus.CLAIMING) {
            state.restorePreparedExpeditionClaim();
        } else if (state.expeditionStatus() == PetExpeditionStatus.REWARDS_PERSISTED) {
            plugin.getLogger().warning("Expedicao do pet da ilha " + state.islandId() + " concluida na recuperacao; comandos de recompensa nao foram repetidos.");
            // The stored summary becomes the final reward text.
            state.finishExpedition(state.lastExpeditionReward());
        }
    }

    private static String serialize(PetState state) {
        // Every field is written each time into one YAML document; an absent stay location leaves
        // out the stay section, which deserialize reads back as null.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("pet_uuid", state.petUuid().toString());
        yaml.set("mode", state.mode().name());
        yaml.set("hunger", state.hunger());
        yaml.set("happiness", state.happiness());
        yaml.set("custom_name", state.customName());
        // A null follow target is written as an empty string, which uuid() reads back as null.
        yaml.set("follow_target", state.followTarget() == null ? "" : state.followTarget().toString());
        LocationData stay = state.stayLocation();
        if (stay != null) {
            yaml.set("stay.world", stay.world());
            yaml.set("stay.x", stay.x());
            yaml.set("stay.y", stay.y());
            yaml.set("stay.z", stay.z());
            // Yaw and pitch are floats, widened to double for YAML and narrowed again on read.
            yaml.set("stay.yaw", (double) stay.yaw());
            yaml.set("stay.pitch", (double) stay.pitch());
        }
        yaml.set("last_decay_at", state.lastDecayAt());
        yaml.set("last_pet_at", state.lastPetAt());
        yaml.set("experience", state.experience());
        yaml.set("foods_eaten", state.foodsEaten());
        yaml.set("pets_received", state.petsReceived());
        yaml.set("hidden_viewers", state.hiddenViewers().stream().map(UUID::toString).toList());
        yaml.set("visual_type", state.visualTypeOverride() == null ? "" : state.visualTypeOverride().name());
        yaml.set("mob_type", state.mobTypeOverride());
        yaml.set("skull_source", state.skullSourceOverride());
        yaml.set("skull_player", state.skullPlayerOverride());
        state.skillLevels().forEach((type, level) -> yaml.set("skills." + type.id(), level));
        yaml.set("cosmetics", new ArrayList<>(state.unlockedCosmetics()));
        yaml.set("appearances", new ArrayList<>(state.unlockedAppearances()));
        yaml.set("active_cosmetic", state.activeCosmetic());
        yaml.set("expedition.id", state.expeditionId());
        yaml.set("expedition.started_at", state.expeditionStartedAt());
        yaml.set("expedition.ends_at", state.expeditionEndsAt());
        yaml.set("expedition.started_by", state.expeditionStartedBy() == null ? "" : state.expeditionStartedBy().toString());
        yaml.set("expedition.status", state.expeditionStatus().name());
        yaml.set("expedition.completed", state.expeditionsCompleted());
        yaml.set("expedition.last_reward", state.lastExpeditionReward());
        return yaml.saveToString();
    }

    private static PetState deserialize(UUID islandId, String data) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Null data is read as an empty document, so every field takes its default.
        yaml.loadFromString(data == null ? "" : data);
        // A stay location exists only when stay.world is set.
        LocationData stay = yaml.isSet("stay.world")
                ? new LocationData(yaml.getString("stay.world"), yaml.getDouble("stay.x"), yaml.getDouble("stay.y"), yaml.getDouble("stay.z"),
                (float) yaml.getDouble("stay.yaw"), (float) yaml.getDouble("stay.pitch"))
                : null;
        Map<PetSkillType, Integer> skillLevels = new EnumMap<>(PetSkillType.class);
        for (String key : keys(yaml, "skills")) {
            PetSkillType type = PetSkillType.parse(key);
            // Unknown skill keys are dropped.
            if (type != null) skillLevels.put(type, yaml.getInt("skills." + key));
        }
        // Malformed viewer ids are dropped.
        List<UUID> hidden = yaml.getStringList("hidden_viewers").stream().map(PetService::uuid).filter(Objects::nonNull).toList();
        String expeditionId = yaml.getString("expedition.id", "");
        long endsAt = yaml.getLong("expedition.ends_at", 0L);
        // The expedition status parse also receives whether an expedition id and an end time above
        // 0 were stored, for rows without a readable status.
        return new PetState(islandId, uuid(yaml.getString("pet_uuid")), PetMode.parse(yaml.getString("mode")),
                yaml.getInt("hunger", 100), yaml.getInt("happiness", 100), yaml.getString("custom_name", ""),
                uuid(yaml.getString("follow_target")), stay, yaml.getLong("last_decay_at", 0L), yaml.getLong("last_pet_at", 0L),
                yaml.getLong("experience", 0L), yaml.getLong("foods_eaten", 0L), yaml.getLong("pets_received", 0L), hidden,
                PetVisualType.parse(yaml.getString("visual_type"), null), yaml.getString("mob_type", ""),
                yaml.getString("skull_source", ""), yaml.getString("skull_player", ""), skillLevels,
                yaml.getStringList("cosmetics"), yaml.getStringList("appearances"), yaml.getString("active_cosmetic", "none"),
                expeditionId, yaml.getLong("expedition.started_at", 0L), endsAt, uuid(yaml.getString("expedition.started_by")),
                PetExpeditionStatus.parse(yaml.getString("expedition.status"), !blank(expeditionId) && endsAt > 0L),
                yaml.getLong("expedition.completed", 0L), yaml.getString("expedition.last_reward", ""));
    }

    private static UUID uuid(String raw) {
        // Null, blank and malformed text all give null.
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Cheap enough for every damage event: the entity index first, then the entity's own tag, so
     * stale copies are protected too until they are removed.
     */
    public boolean isPet(Entity entity) {
        return entity != null && (islandByEntity.containsKey(entity.getUniqueId())
                || entity.getPersistentDataContainer().has(islandKey, PersistentDataType.STRING));
    }

    /**
     * Keeps the current body of each pet (PetIdentityPolicy) and removes every other pet entity
     * found in the chunk.
     */
    public void handleChunkLoad(Chunk chunk) {
        if (chunk == null) return;
        for (Entity entity : chunk.getEntities()) {
            // Entities without the island tag are not pets and are skipped.
            UUID islandId = uuid(entity.getPersistentDataContainer().get(islandKey, PersistentDataType.STRING));
            if (islandId == null) continue;
            UUID logicalId = uuid(entity.getPersistentDataContainer().get(petKey, PersistentDataType.STRING));
            PetState state = states.get(islandId);
            PetVisual visual = visuals.get(islandId);
            // A tagged entity whose island has no state, or which PetIdentityPolicy rejects
            // against the state's pet UUID and the ids of the current visual, is unindexed and
            // removed.
            if (state == null || !PetIdentityPolicy.isCurrent(state.petUuid(), visualIds(visual), logicalId, entity.getUniqueId())) {
                islandByEntity.remove(entity.getUniqueId());
                entity.remove();
                continue;
            }
            // An accepted entity becomes the tracked body again, so liveBody finds it.
            bodies.put(islandId, entity);
            islandByEntity.put(entity.getUniqueId(), islandId);
        }
    }

    private static Set<UUID> visualIds(PetVisual visual) {
        // Only non-null ids; spawnVisual records the body id twice and no name id, which gives a
        // one-element set.
        Set<UUID> ids = new HashSet<>();
        if (visual == null) return ids;
        if (visual.bodyId() != null) ids.add(visual.bodyId());
        if (visual.anchorId() != null) ids.add(visual.anchorId());
        if (visual.nameId() != null) ids.add(visual.nameId());
        return ids;
    }

    /**
     * Feeding with a configured food in the main hand, petting otherwise. Clicks on a pet are
     * always consumed, even by players of other islands.
     */
    public boolean handleInteract(Player player, Entity entity) {
        if (player == null || !isPet(entity)) return false;
        // A tagged copy may be missing from the index; the island id is then null and the click is
        // consumed without effect.
        UUID islandId = islandByEntity.get(entity.getUniqueId());
        Island island = islandId == null ? null : plugin.getIslandManager().getIsland(islandId).orElse(null);
        PetState state = island == null ? null : states.get(islandId);
        // Disabled system, missing state or a non-member: the click is consumed with no effect.
        if (state == null || !enabled() || !island.isMember(player.getUniqueId())) return true;
        YamlConfiguration config = config();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Food only when the main-hand material is a configured food; anything else counts as
        // petting.
        Integer food = hand == null ? null : foods.get(hand.getType());
        double care = 1.0D + bonus(state, PetSkillType.CARE);
        if (food != null) {
            // A full pet refuses food before anything changes, and no item is taken.
            if (state.hunger() >= 100) {
                plugin.getLanguageService().send(player, "pet.full", Map.of("name", petName(island)));
                return true;
            }
            // CARE scales food and happiness: 10 food at 0.2 gives 12 hunger, and the default 3
            // happiness gives round(3.6) = 4.
            state.setHunger(state.hunger() + (int) Math.round(food * care));
            state.setHappiness(state.happiness() + (int) Math.round(config.getInt("pet.care.food_happiness", 3) * care));
            state.incrementFoodsEaten();
            // Creative players keep the item.
            if (player.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
            gainExperience(island, state, config.getLong("pet.care.feed_experience", 5L));
            plugin.getLanguageService().send(player, "pet.fed", Map.of("name", petName(island), "hunger", String.valueOf(state.hunger())));
        } else {
            long now = System.currentTimeMillis();
            // Petting during the cooldown is consumed silently.
            if (now - state.lastPetAt() < config.getLong("pet.care.pet_cooldown_seconds", 10L) * 1000L) return true;
            // Default cooldown is 10 s; the petting timestamp moves only when petting counts.
            state.setLastPetAt(now);
            state.setHappiness(state.happiness() + (int) Math.round(config.getInt("pet.care.pet_happiness", 10) * care));
            state.incrementPetsReceived();
            gainExperience(island, state, config.getLong("pet.care.pet_experience", 2L));
            plugin.getLanguageService().send(player, "pet.petted", Map.of("name", petName(island), "happiness", String.valueOf(state.happiness())));
        }
        // Hearts are shown to the clicking player only, above the body.
        player.spawnParticle(Particle.HEART, entity.getLocation().add(0.0D, entity.getHeight() + 0.3D, 0.0D), 3, 0.3D, 0.2D, 0.3D, 0.0D);
        return true;
    }

    private Entity liveBody(UUID islandId) {
        Entity body = bodies.get(islandId);
        if (body != null && body.isValid()) return body;
        // The body is gone (unloaded chunk, killed by a command...): forget it, the tick respawns.
        if (visuals.containsKey(islandId)) despawnVisual(islandId);
        return null;
    }

    private void pause(UUID islandId) {
        // Despawn only when something is shown; the pause flag is set either way.
        if (visuals.containsKey(islandId)) despawnVisual(islandId);
        paused.add(islandId);
    }

    private void despawnVisual(UUID islandId) {
        // The tracked body and every id in the visual record are removed; the ids are looked up
        // through Bukkit again in case the tracked reference is stale. With nothing spawned, only
        // the maps are cleared.
        PetVisual visual = visuals.remove(islandId);
        Entity body = bodies.remove(islandId);
        if (body != null) {
            islandByEntity.remove(body.getUniqueId());
            body.remove();
        }
        for (UUID entityId : visualIds(visual)) {
            islandByEntity.remove(entityId);
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) entity.remove();
        }
        nameLines.remove(islandId);
        particleTicks.remove(islandId);
        hologramHook.remove(islandId);
    }

    /**
     * Rebuilds a body that is out, in the same place, so it shows the current appearance.
     */
    private void refreshVisual(Island island) {
        Entity body = liveBody(island.getId());
        if (body == null) return;
        // The location is read before the despawn, which drops the body.
        Location location = body.getLocation();
        despawnVisual(island.getId());
        spawnVisual(island, state(island), location);
    }

    private void spawnVisual(Island island, PetState state, Location location) {
        // Despawning first keeps at most one body per island.
        despawnVisual(island.getId());
        if (location == null || location.getWorld() == null) return;
        PetAppearanceSnapshot appearance = appearance(island);
        // A MOB appearance whose mob does not resolve to a compatible mob falls back to a skull,
        // so skull is true for SKULL and for any unusable mob.
        EntityType mobType = appearance.type() == PetVisualType.MOB ? compatibleMob(appearance.mobType()) : null;
        boolean skull = mobType == null;
        Entity body;
        try {
            if (skull) {
                // The skull body is a small, invisible marker armor stand wearing the head.
                ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class);
                stand.setVisible(false);
                stand.setSmall(true);
                stand.setMarker(true);
                stand.getEquipment().setHelmet(skullItem(island, appearance));
                body = stand;
            } else {
                body = location.getWorld().spawnEntity(location, mobType);
                if (body instanceof LivingEntity living) {
                    // Without AI the mob does not wander; it moves only through the teleports in
                    // move().
                    living.setAI(false);
                    living.setCollidable(false);
                    living.setRemoveWhenFarAway(false);
                }
            }
        } catch (RuntimeException exception) {
            // On failure nothing is recorded; tickPet then finds no body and marks the pet paused.
            plugin.getLogger().log(Level.WARNING, "Nao foi possivel criar o pet da ilha " + island.getId(), exception);
            return;
        }
        // No gravity, no damage and no sounds, so the body stays where move() puts it.
        body.setGravity(false);
        body.setInvulnerable(true);
        body.setSilent(true);
        // Not saved with the chunk; a copy left by a crash is removed by handleChunkLoad.
        body.setPersistent(false);
        // The tags that isPet and handleChunkLoad read.
        body.getPersistentDataContainer().set(islandKey, PersistentDataType.STRING, island.getId().toString());
        body.getPersistentDataContainer().set(petKey, PersistentDataType.STRING, state.petUuid().toString());
        PetCosmeticDefinition cosmetic = cosmetic(state.activeCosmetic());
        body.setGlowing(cosmetic != null && cosmetic.glowing());
        // Only viewers online now are hidden here; tickPet hides the body again for hidden viewers
        // who come online later.
        for (UUID viewerId : state.hiddenViewers()) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null) viewer.hideEntity(plugin, body);
        }
        // Body and anchor are the same entity and no separate name entity is recorded.
        visuals.put(island.getId(), new PetVisual(body.getUniqueId(), body.getUniqueId(), skull));
        bodies.put(island.getId(), body);
        islandByEntity.put(body.getUniqueId(), island.getId());
        // Showing the pet ends any pause.
        paused.remove(island.getId());
        updateName(island, state, body);
    }

    /**
     * A texture source resolves through PetTextureResolver (a page fetch rebuilds the body when it
     * ends); otherwise, or until then, the skull player's head, by default the owner's.
     */
    private ItemStack skullItem(Island island, PetAppearanceSnapshot appearance) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        if (!(item.getItemMeta() instanceof SkullMeta meta)) return item;
        UUID islandId = island.getId();
        // resolve may give nothing while a fetch is pending; its callback rebuilds the body
        // through refreshVisual if the island still exists.
        String texture = appearance.skullSource().isBlank() ? null
                : textureResolver.resolve(appearance.skullSource(), resolved -> plugin.getIslandManager().getIsland(islandId).ifPresent(this::refreshVisual)).orElse(null);
        try {
            if (texture != null) {
                // The profile id is derived from the texture text, so the same texture always gets
                // the same profile id.
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)));
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(URI.create(texture).toURL());
                profile.setTextures(textures);
                meta.setOwnerProfile(profile);
            } else {
                // The skull player's head, else the owner's; an online player is used directly,
                // otherwise a profile with only the name.
                String owner = appearance.skullPlayer().isBlank() ? island.getOwnerName() : appearance.skullPlayer();
                Player online = Bukkit.getPlayerExact(owner);
                if (online != null) meta.setOwningPlayer(online);
                else meta.setOwnerProfile(Bukkit.createPlayerProfile(null, owner));
            }
        } catch (MalformedURLException | IllegalArgumentException exception) {
            // The head is still returned, with whatever meta was set before the error.
            plugin.getLogger().warning("Textura de cabeca do pet invalida na ilha " + islandId + ": " + exception.getMessage());
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The name line goes to a DecentHolograms hologram where that plug-in works, otherwise to the
     * body's own name.
     */
    private void updateName(Island island, PetState state, Entity body) {
        PetCosmeticDefinition cosmetic = cosmetic(state.activeCosmetic());
        // Cosmetic prefix, then the format with {name}, {level} and {mood} filled in, with colour
        // codes translated.
        String line = TextUtil.color((cosmetic == null ? "" : cosmetic.namePrefix())
                + config().getString("pet.hologram.format", "&b{name} &7Nv. {level}")
                .replace("{name}", petName(island)).replace("{level}", String.valueOf(level(state)))
                .replace("{mood}", petMood(island)));
        // Half a block above the top of the body.
        Location above = body.getLocation().add(0.0D, body.getHeight() + 0.5D, 0.0D);
        // A false sync falls back to the entity's own name.
        if (hologramHook.isAvailable() && hologramHook.sync(island.getId(), above, line, state.hiddenViewers())) {
            // put returns the previous line, so the custom name is hidden once, when switching
            // from the entity name to the hologram.
            if (!"".equals(nameLines.put(island.getId(), ""))) body.setCustomNameVisible(false);
            return;
        }
        // An unchanged line leaves the entity alone.
        if (line.equals(nameLines.put(island.getId(), line))) return;
        body.setCustomName(line);
        body.setCustomNameVisible(true);
    }

    private double animation(String key) {
        double value = config().getDouble("pet.animations." + key + "_speed_multiplier", 1.0D);
        // Clamped to 0.25..4: 10 gives 4.0, 0.1 gives 0.25, NaN gives 1.0.
        return Double.isFinite(value) ? Math.max(0.25D, Math.min(4.0D, value)) : 1.0D;
    }

    /**
     * Each run moves one round-robin slice of the pets.
     */
    private void tick() {
        tickCount++;
        // A copy of the keys, so islands added or removed during the run do not disturb the slice.
        List<UUID> candidates = new ArrayList<>(states.keySet());
        int limit = Math.max(1, config().getInt("pet.follow.pets_per_tick", 25));
        List<UUID> slice = PetTickScheduler.window(candidates, cursor, limit);
        cursor = PetTickScheduler.nextCursor(cursor, candidates.size(), limit);
        long now = System.currentTimeMillis();
        for (UUID islandId : slice) {
            // A failing pet is logged and the rest of the slice still runs.
            try {
                tickPet(islandId, now);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Falha ao atualizar o pet da ilha " + islandId, exception);
            }
        }
    }

    private void tickPet(UUID islandId, long now) {
        Island island = plugin.getIslandManager().getIsland(islandId).orElse(null);
        PetState state = states.get(islandId);
        // A missing island or state removes any body and the pause flag.
        if (island == null || state == null) {
            despawnVisual(islandId);
            paused.remove(islandId);
            return;
        }
        // Decay runs even for pets that end up paused.
        decay(state, now);
        // Paused: disabled, away on an expedition, island busy, or nobody of the island online.
        Player target = enabled() && !state.hasActiveExpedition() && island.isReady() ? target(island, state) : null;
        if (target == null) {
            pause(islandId);
            return;
        }
        // Following only in FOLLOW mode and while the target stands inside the island; otherwise
        // the pet rests.
        boolean following = state.mode() == PetMode.FOLLOW && island.contains(target.getLocation());
        // The rest spot is the stay location, else the island home.
        LocationData rest = state.stayLocation() != null ? state.stayLocation() : island.getHome();
        // Both choices can be null; the check below then pauses, as it does for a world that is
        // missing or a chunk that is not loaded (block coordinates shifted by 4 give chunk
        // coordinates).
        Location anchor = following ? target.getLocation() : rest == null ? null : rest.toLocation();
        // No pet in an unloaded chunk, such as a resting spot nobody is near.
        if (anchor == null || anchor.getWorld() == null || !anchor.getWorld().isChunkLoaded(anchor.getBlockX() >> 4, anchor.getBlockZ() >> 4)) {
            pause(islandId);
            return;
        }
        // No live body means spawning at the anchor; if that fails too, the pet is only marked
        // paused.
        Entity body = liveBody(islandId);
        if (body == null) {
            spawnVisual(island, state, anchor);
            body = liveBody(islandId);
            if (body == null) {
                paused.add(islandId);
                return;
            }
        }
        PetVisual visual = visuals.get(islandId);
        // Skull bodies use the shoulder position and bobbing in move().
        move(body, anchor, following, visual != null && visual.skull());
        updateName(island, state, body);
        particles(islandId, state, body);
        // Viewers who hid the pet and came online after the spawn are hidden here.
        for (UUID viewerId : state.hiddenViewers()) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.canSee(body)) viewer.hideEntity(plugin, body);
        }
    }

    /**
     * The member the pet keeps to: the follow target, else the owner, else any member online.
     */
    private Player target(Island island, PetState state) {
        // The follow target counts only while still a member and online.
        Player target = state.followTarget() == null || !island.isMember(state.followTarget()) ? null : Bukkit.getPlayer(state.followTarget());
        if (target == null && island.getOwner() != null) target = Bukkit.getPlayer(island.getOwner());
        if (target != null) return target;
        for (UUID memberId : island.getMembers().keySet()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) return member;
        }
        return null;
    }

    private void decay(PetState state, long now) {
        YamlConfiguration config = config();
        // The interval is at least 60 s (default 1800 s), in milliseconds.
        long interval = Math.max(60L, config.getLong("pet.care.decay_interval_seconds", 1800L)) * 1000L;
        // The first decay after a zero timestamp only starts the clock.
        if (state.lastDecayAt() <= 0L) {
            state.setLastDecayAt(now);
            return;
        }
        // 4000 s after the last decay, at 1800 s per step, gives 2 steps: hunger -10 and happiness
        // -6 by default; the clock moves 3600 s, so 400 s carry over.
        long steps = (now - state.lastDecayAt()) / interval;
        if (steps <= 0L) return;
        double keep = 1.0D - bonus(state, PetSkillType.VITALITY);
        // Steps counted for the drop stop at 100, but the clock still advances by every step.
        long counted = Math.min(100L, steps);
        state.setHunger(state.hunger() - (int) Math.round(counted * config.getInt("pet.care.hunger_decay", 5) * keep));
        state.setHappiness(state.happiness() - (int) Math.round(counted * config.getInt("pet.care.happiness_decay", 3) * keep));
        state.setLastDecayAt(state.lastDecayAt() + (steps * interval));
    }

    private void move(Entity body, Location anchor, boolean following, boolean skull) {
        YamlConfiguration config = config();
        Location current = body.getLocation();
        // Yaw to a facing vector: 0 degrees gives (0, 1), towards +Z, and 90 degrees gives (-1,
        // 0).
        double yaw = Math.toRadians(anchor.getYaw());
        double directionX = -Math.sin(yaw);
        double directionZ = Math.cos(yaw);
        double behind = config.getDouble("pet.follow.behind_distance", 1.5D);
        double side = config.getDouble("pet.follow.side_offset", 1.0D);
        PetFollowMath.Offset offset;
        double height = 0.0D;
        // A resting pet sits exactly on the anchor.
        if (!following) {
            offset = new PetFollowMath.Offset(0.0D, 0.0D);
        } else if (skull && config.getBoolean("pet.visual.skull.follow_player_view", true)) {
            offset = PetFollowMath.shoulderOffset(directionX, directionZ, 0.0D, side,
                    config.getDouble("pet.follow.shoulder.horizontal_distance", 0.7D));
            height = config.getDouble("pet.visual.skull.shoulder_height", 1.0D);
        } else {
            offset = PetFollowMath.desiredOffset(directionX, directionZ, behind, side);
        }
        Location desired = anchor.clone().add(offset.x(), height, offset.z());
        if (skull) {
            // A sine bob of 0.08 blocks either way; the speed multipliers scale its rate.
            double phase = tickCount * 0.15D * animation("global") * animation("bobbing");
            desired.add(0.0D, Math.sin(phase) * 0.08D, 0.0D);
        }
        double teleportDistance = config.getDouble("pet.follow.teleport_distance", 12.0D);
        // A different world or more than teleport_distance away horizontally (default 12) means a
        // direct jump.
        if (!Objects.equals(current.getWorld(), desired.getWorld())
                || PetFollowMath.horizontalDistanceSquared(current.getX(), current.getZ(), desired.getX(), desired.getZ()) > teleportDistance * teleportDistance) {
            body.teleport(desired);
            return;
        }
        double speed = animation("global") * animation("movement");
        // One smoothed step towards the target; the speed limits are scaled by the global and
        // movement multipliers.
        PetFollowMath.Step step = PetFollowMath.smoothStep(desired.getX() - current.getX(), desired.getY() - current.getY(),
                desired.getZ() - current.getZ(), config.getDouble("pet.follow.minimum_speed", 0.05D) * speed,
                config.getDouble("pet.follow.maximum_speed", 0.6D) * speed, config.getDouble("pet.follow.catchup_factor", 0.2D),
                config.getDouble("pet.follow.maximum_vertical_step", 0.5D));
        Location next = current.clone().add(step.x(), step.y(), step.z());
        // The body faces the followed player, or keeps the resting spot's direction.
        double lookX = anchor.getX() - next.getX();
        double lookZ = anchor.getZ() - next.getZ();
        // While following and more than 0.1 block away horizontally, the body turns to face the
        // anchor; otherwise it takes the anchor's yaw.
        next.setYaw(following && (lookX * lookX) + (lookZ * lookZ) > 0.01D ? (float) Math.toDegrees(Math.atan2(-lookX, lookZ)) : anchor.getYaw());
        next.setPitch(0.0F);
        // Nothing moved and yaw unchanged: the teleport is skipped.
        if (step.x() == 0.0D && step.y() == 0.0D && step.z() == 0.0D && next.getYaw() == current.getYaw()) return;
        body.teleport(next);
    }

    /**
     * The active cosmetic's particles, sent only to players within the view range who do not hide
     * the pet.
     */
    private void particles(UUID islandId, PetState state, Entity body) {
        PetCosmeticDefinition cosmetic = cosmetic(state.activeCosmetic());
        if (cosmetic == null || cosmetic.particle() == null || cosmetic.particleCount() <= 0) return;
        long interval = Math.max(1L, config().getLong("pet.follow.tick_interval", 2L));
        // tickCount times the tick interval approximates server ticks.
        long serverTicks = tickCount * interval;
        double rate = animation("global") * animation("particle");
        // The interval divided by the rate: 10 ticks at rate 2 gives a burst every 5.
        long every = Math.max(1L, Math.round(cosmetic.particleIntervalTicks() / rate));
        Long last = particleTicks.get(islandId);
        // With no previous burst, one is sent at once.
        if (last != null && serverTicks - last < every) return;
        particleTicks.put(islandId, serverTicks);
        double range = config().getDouble("pet.visual.particle_view_range", 48.0D);
        Location location = body.getLocation().add(0.0D, body.getHeight() * 0.6D, 0.0D);
        for (Player viewer : location.getWorld().getPlayers()) {
            // Per viewer: hidden viewers and those beyond particle_view_range (default 48) are
            // skipped.
            if (state.isVisualHidden(viewer.getUniqueId()) || viewer.getLocation().distanceSquared(location) > range * range) continue;
            viewer.spawnParticle(cosmetic.particle(), location, cosmetic.particleCount(), 0.25D, 0.25D, 0.25D, 0.0D);
        }
    }

    /**
     * /ilha pet &lt;sub&gt;, and the pet menu's buttons (handleMenuAction). Returns false for an
     * unknown subcommand.
     */
    public boolean handleCommand(Player player, String[] args) {
        // No subcommand opens the menu.
        String sub = args.length < 2 ? "menu" : args[1].toLowerCase(Locale.ROOT);
        if (!enabled()) {
            plugin.getLanguageService().send(player, "pet.disabled");
            return true;
        }
        Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (island == null) {
            plugin.getLanguageService().send(player, "island.no_island");
            return true;
        }
        switch (sub) {
            // Menu subcommands, including the accented aliases, open their menu before the list
            // check.
            case "menu" -> { plugin.getMenuService().openPet(player); return true; }
            case "aparencia", "aparência" -> { plugin.getMenuService().openPetAppearance(player); return true; }
            case "habilidades" -> { plugin.getMenuService().openPetSkills(player); return true; }
            case "expedicoes", "expedições" -> { plugin.getMenuService().openPetExpeditions(player); return true; }
            case "cosmeticos", "cosméticos" -> { plugin.getMenuService().openPetCosmetics(player); return true; }
            case "colecao", "coleção" -> { plugin.getMenuService().openPetCollection(player); return true; }
            default -> { }
        }
        // Unknown subcommands get the usage text and false.
        if (!SUBCOMMANDS.contains(sub)) {
            plugin.getLanguageService().send(player, "general.use", Map.of("usage", "/ilha pet [" + String.join("|", SUBCOMMANDS) + "]"));
            return false;
        }
        PetState state = state(island);
        // Subcommands that move or rebuild the pet are refused while it is away.
        if (state.hasActiveExpedition() && List.of("seguir", "ficar", "alternar", "chamar", "recriar").contains(sub)) {
            plugin.getLanguageService().send(player, "pet.on_expedition", Map.of("name", petName(island)));
            return true;
        }
        switch (sub) {
            case "status" -> plugin.getLanguageService().send(player, "pet.status", placeholders(island, player));
            case "seguir" -> follow(player, island, state);
            case "ficar" -> stay(player, island, state);
            case "alternar" -> {
                if (state.mode() == PetMode.FOLLOW) stay(player, island, state);
                else follow(player, island, state);
            }
            case "chamar" -> call(player, island, state);
            case "visual" -> toggleVisual(player, island, state);
            case "recriar" -> {
                despawnVisual(island.getId());
                // The player's spot when on the island, else the home; with neither, spawnVisual
                // shows nothing.
                Location location = island.contains(player.getLocation()) ? player.getLocation()
                        : island.getHome() == null ? null : island.getHome().toLocation();
                spawnVisual(island, state, location);
                plugin.getLanguageService().send(player, "pet.recreated", Map.of("name", petName(island)));
            }
            case "alimentos" -> {
                List<String> names = new ArrayList<>();
                // Names such as GOLDEN_CARROT are shown in lower case with spaces, followed by the
                // hunger value.
                foods.forEach((material, amount) -> names.add(material.name().toLowerCase(Locale.ROOT).replace('_', ' ') + " (+" + amount + ")"));
                plugin.getLanguageService().send(player, "pet.foods", Map.of("foods", names.isEmpty() ? "-" : String.join(", ", names)));
            }
            case "nome" -> rename(player, island, state, args);
            default -> { }
        }
        return true;
    }

    public boolean handleMenuAction(Player player, String action) {
        // Prepends "pet", so the action lands where handleCommand reads the subcommand.
        return handleCommand(player, new String[] {"pet", action});
    }

    public List<String> tabComplete(String[] args) {
        // Only the subcommand position is completed.
        if (args.length != 2) return List.of();
        String prefix = args[1].toLowerCase(Locale.ROOT);
        return SUBCOMMANDS.stream().filter(sub -> sub.startsWith(prefix)).toList();
    }

    private void follow(Player player, Island island, PetState state) {
        state.setMode(PetMode.FOLLOW);
        // The player who runs the command becomes the follow target.
        state.setFollowTarget(player.getUniqueId());
        plugin.getLanguageService().send(player, "pet.following", Map.of("name", petName(island)));
    }

    /**
     * The pet stays where its body is, else where the player stands on the island, else at home.
     */
    private void stay(Player player, Island island, PetState state) {
        Entity body = liveBody(island.getId());
        Location location = body != null ? body.getLocation() : island.contains(player.getLocation()) ? player.getLocation() : null;
        state.setStayLocation(location == null ? island.getHome() : LocationData.from(location));
        state.setMode(PetMode.STAY);
        plugin.getLanguageService().send(player, "pet.staying", Map.of("name", petName(island)));
    }

    private void call(Player player, Island island, PetState state) {
        if (!island.contains(player.getLocation())) {
            plugin.getLanguageService().send(player, "pet.not_on_island", Map.of("name", petName(island)));
            return;
        }
        state.setFollowTarget(player.getUniqueId());
        // In STAY mode the rest spot moves to the player too, so the pet stays where it was
        // called.
        if (state.mode() == PetMode.STAY) state.setStayLocation(LocationData.from(player.getLocation()));
        Entity body = liveBody(island.getId());
        // No live body means a new one spawns at the player; otherwise the body jumps there.
        if (body == null) spawnVisual(island, state, player.getLocation());
        else body.teleport(player.getLocation());
        plugin.getLanguageService().send(player, "pet.called", Map.of("name", petName(island)));
    }

    private void toggleVisual(Player player, Island island, PetState state) {
        if (!playerVisualToggleEnabled()) {
            plugin.getLanguageService().send(player, "pet.visual_toggle_disabled");
            return;
        }
        // Flips the player's current choice.
        boolean hidden = !state.isVisualHidden(player.getUniqueId());
        state.setVisualHidden(player.getUniqueId(), hidden);
        Entity body = liveBody(island.getId());
        if (body != null) {
            if (hidden) player.hideEntity(plugin, body);
            else player.showEntity(plugin, body);
        }
        // The hologram follows the same choice for that viewer.
        hologramHook.setViewerHidden(island.getId(), player, hidden);
        plugin.getLanguageService().send(player, hidden ? "pet.visual_hidden" : "pet.visual_shown");
    }

    private void rename(Player player, Island island, PetState state, String[] args) {
        if (args.length < 3) {
            plugin.getLanguageService().send(player, "general.use", Map.of("usage", "/ilha pet nome <nome>"));
            return;
        }
        // All words after the subcommand form the name.
        String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
        int maxLength = Math.max(1, config().getInt("pet.name_max_length", 24));
        // Colour codes do not count towards the length.
        String visible = name.replaceAll("(?i)[&§][0-9a-fk-orx]", "");
        // With the default maximum of 24, "&aRex" counts as 3 characters; the name is stored with
        // its colour codes.
        if (visible.isBlank() || visible.length() > maxLength) {
            plugin.getLanguageService().send(player, "pet.invalid_name", Map.of("max", String.valueOf(maxLength)));
            return;
        }
        state.setCustomName(name);
        // The cached name line is dropped so the next tick shows the new name.
        nameLines.remove(island.getId());
        plugin.getLanguageService().send(player, "pet.renamed", Map.of("name", name));
    }

    /**
     * Lower-case keys, for %pilhas_pet_&lt;key&gt;% and the menus' {pet_&lt;key&gt;}. May run off
     * the main thread.
     */
    public Map<String, String> placeholders(Island island) {
        // A null island gives an empty map.
        if (island == null) return Map.of();
        PetState state = state(island);
        LevelProgress progress = progress(state);
        PetAppearanceSnapshot appearance = appearance(island);
        // Null when the running expedition's definition has left the config; the expedition value
        // then shows the raw id.
        PetExpeditionDefinition expedition = state.hasActiveExpedition() ? expedition(state.expeditionId()) : null;
        PetCosmeticDefinition cosmetic = cosmetic(state.activeCosmetic());
        long now = System.currentTimeMillis();
        Map<String, String> values = new HashMap<>();
        values.put("enabled", String.valueOf(enabled()));
        values.put("name", petName(island));
        values.put("mode", state.mode().name());
        values.put("mode_name", config().getString("pet.labels.mode." + state.mode().name().toLowerCase(Locale.ROOT), state.mode().name()));
        values.put("mood", petMood(island));
        values.put("care_stage", careStage(state).name());
        values.put("hunger", String.valueOf(state.hunger()));
        values.put("happiness", String.valueOf(state.happiness()));
        values.put("level", String.valueOf(progress.level()));
        values.put("experience", String.valueOf(state.experience()));
        values.put("experience_into_level", String.valueOf(progress.intoLevel()));
        values.put("experience_to_next_level", String.valueOf(progress.toNextLevel()));
        values.put("skill_points", String.valueOf(availableSkillPoints(state)));
        values.put("foods_eaten", String.valueOf(state.foodsEaten()));
        values.put("pets_received", String.valueOf(state.petsReceived()));
        values.put("visual_type", appearance.type().name());
        values.put("mob_type", appearance.mobType());
        values.put("skull_source", appearance.skullSource());
        values.put("skull_player", appearance.skullPlayer());
        values.put("cosmetic", cosmetic == null ? state.activeCosmetic() : cosmetic.displayName());
        values.put("cosmetics_unlocked", String.valueOf(state.unlockedCosmetics().size()));
        values.put("appearances_unlocked", String.valueOf(state.unlockedAppearances().size()));
        values.put("expedition", expedition == null ? (state.hasActiveExpedition() ? state.expeditionId() : "-") : expedition.displayName());
        values.put("expedition_status", state.expeditionStatus().name());
        values.put("expedition_ready", String.valueOf(state.expeditionReady(now)));
        values.put("expedition_remaining", state.hasActiveExpedition() ? formatDuration(remainingSeconds(state, now)) : "-");
        values.put("expeditions_completed", String.valueOf(state.expeditionsCompleted()));
        values.put("last_expedition_reward", state.lastExpeditionReward().isBlank() ? "-" : state.lastExpeditionReward());
        // True only while a body is shown for the island.
        values.put("spawned", String.valueOf(visuals.containsKey(island.getId())));
        return values;
    }

    public Map<String, String> placeholders(Island island, Player player) {
        // A copy of the shared values with the viewer-specific flag added.
        Map<String, String> values = new HashMap<>(placeholders(island));
        if (island != null && player != null) {
            values.put("visual_hidden", String.valueOf(state(island).isVisualHidden(player.getUniqueId())));
        }
        return values;
    }
}
