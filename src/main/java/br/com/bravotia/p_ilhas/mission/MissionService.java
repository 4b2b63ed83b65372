/*
 * Loads mission and category definitions from missions.yml and the missoes folder into ordered
 * maps, then answers which missions are unlocked, active or done for a player on an island, and
 * applies progress reported by other code. reload must run before any query, because it fills the
 * maps whose insertion order defines every progression sequence. All progress goes through one
 * private progress method. It filters candidate missions and updates the island under its lock,
 * then saves either debounced or at once, and rolls back if a critical save fails. Completion
 * grants rewards, can feed back into XP, level and completed-mission missions, and fires
 * MissionCompleteEvent.
 */
package br.com.bravotia.p_ilhas.mission;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.event.MissionCompleteEvent;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.BlockKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class MissionService {
    private final P_Ilhas plugin;
    /**
     * Loaded missions in final sequence order: category order, then mission order, then id.
     * Progression walks this insertion order, so reload only fills it after sorting.
     */
    private final Map<String, Mission> missions = new LinkedHashMap<>();
    /**
     * Enabled categories sorted by order, then id. categoriesWithMissions narrows this to
     * categories that have at least one loaded mission.
     */
    private final Map<String, MissionCategory> categories = new LinkedHashMap<>();
    /**
     * Pending debounced save task per island id. A new progress event cancels and replaces the
     * task, and reload and shutdown cancel all of them.
     */
    private final Map<UUID, BukkitTask> pendingSaves = new HashMap<>();
    /**
     * Last completion announcement time per "playerId:missionId" key, read and stamped by
     * canSendCompletion.
     */
    private final Map<String, Long> completionMessages = new HashMap<>();
    /**
     * Last halfway message time per "playerId:missionId:halfway" key.
     */
    private final Map<String, Long> progressMessages = new HashMap<>();
    /**
     * Last completion announcement of any mission per player, so a burst of completions produces
     * one message.
     */
    private final Map<UUID, Long> completionFeedback = new HashMap<>();
    /**
     * Delay in server ticks before a debounced island save. reload clamps it to zero or more, and
     * zero saves at once.
     */
    private long saveDebounceTicks = 100L;
    private long completionCooldownMillis = 1500L;
    private long progressMessageCooldownMillis = 3000L;
    private boolean notifyHalfway = true;
    private boolean notifyCompleted = true;
    private long playtimeIntervalSeconds = 60L;
    /**
     * Decides how the ordered mission map is split into sequences. NONE makes every incomplete
     * mission active, GLOBAL uses one sequence over all missions, and any other mode uses one
     * sequence per category.
     */
    private MissionProgressionMode progressionMode = MissionProgressionMode.PER_CATEGORY;

    /**
     * Only stores the plugin. Nothing is loaded until reload is called.
     */
    public MissionService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds everything from disk after cancelling pending debounced saves. Settings are clamped
     * as they are read: a negative save_debounce_ticks becomes 0, and a playtime_interval_seconds
     * below 1 becomes 1.
     */
    public void reload() {
        cancelPendingSaves();
        this.missions.clear();
        this.categories.clear();
        YamlConfiguration legacy = this.plugin.getConfigService().get("missions.yml");
        this.saveDebounceTicks = Math.max(0L, legacy.getLong("settings.save_debounce_ticks", 100L));
        this.completionCooldownMillis = Math.max(0L, legacy.getLong("settings.complete_message_cooldown_ms", 1500L));
        this.progressMessageCooldownMillis = Math.max(0L, legacy.getLong("settings.progress_message_cooldown_ms", 3000L));
        this.notifyHalfway = legacy.getBoolean("settings.notify_halfway", true);
        this.notifyCompleted = legacy.getBoolean("settings.notify_completed", true);
        this.playtimeIntervalSeconds = Math.max(1L, legacy.getLong("settings.playtime_interval_seconds", 60L));
        // progression_mode is passed only when the key exists and is null otherwise. parse also
        // receives the older sequential_progression flag to settle the mode.
        String configuredProgressionMode = legacy.contains("settings.progression_mode")
                ? legacy.getString("settings.progression_mode")
                : null;
        this.progressionMode = MissionProgressionMode.parse(
                configuredProgressionMode,
                legacy.getBoolean("settings.sequential_progression", true)
        );
        // Definitions go into temporary maps first. They are copied into the live maps only after
        // filtering and sorting, so the live maps always hold final order.
        Map<String, MissionCategory> loadedCategories = new LinkedHashMap<>();
        Map<String, Mission> loadedMissions = new LinkedHashMap<>();
        // Load order matters. Legacy categories come first, then folder categories replace any
        // with the same id. Legacy missions are registered last and replace folder missions with
        // the same id, with a warning.
        this.loadLegacyCategories(legacy, loadedCategories);
        this.loadMissionDirectory(loadedCategories, loadedMissions);
        this.loadLegacyMissions(legacy, loadedCategories, loadedMissions);
        // Missões compatíveis podem apontar para categorias sem arquivo categoria.yml.
        for (Mission mission : loadedMissions.values()) {
            // Placeholder categories get order 999, so they sort after ordinary configured ones.
            // For example, id 'pesca_rara' is shown as 'Pesca Rara'.
            loadedCategories.computeIfAbsent(mission.category(), id -> new MissionCategory(
                    id,
                    "&e" + this.readableId(id),
                    Material.BOOK,
                    List.of("&7Missoes da categoria &f" + this.readableId(id) + "&7."),
                    999,
                    true
            ));
        }
        // Disabled categories are dropped here, and ties on order are broken by id so the sequence
        // is stable between reloads.
        loadedCategories.values().stream()
                .filter(MissionCategory::enabled)
                .sorted(Comparator.comparingInt(MissionCategory::order).thenComparing(MissionCategory::id))
                .forEach(category -> this.categories.put(category.id(), category));
        // Missions whose category is missing or disabled are discarded. Sorting by the category's
        // order first keeps each category's missions together in the map, and missionsInCategory
        // and the GLOBAL sequence both read that order.
        loadedMissions.values().stream()
                .filter(mission -> this.categories.containsKey(mission.category()))
                .sorted(Comparator
                        .comparingInt((Mission mission) -> this.categories.get(mission.category()).order())
                        .thenComparingInt(Mission::order)
                        .thenComparing(Mission::id))
                .forEach(mission -> this.missions.put(mission.id(), mission));
        // Counts only categories that still have missions after filtering.
        this.plugin.getLogger().info("Missoes carregadas: " + this.missions.size() + " em "
                + this.categoriesWithMissions().size() + " categorias. Progressao: "
                + this.progressionMode.name() + '.');
    }

    /**
     * Each subfolder of missoes is one category. Folders are read in case-insensitive name order
     * with fallback orders 10, 20, 30, so a category without an order follows folder name order. A
     * missing missoes folder makes listFiles return null, and nothing loads from disk.
     */
    private void loadMissionDirectory(Map<String, MissionCategory> loadedCategories, Map<String, Mission> loadedMissions) {
        File root = new File(this.plugin.getDataFolder(), "missoes");
        File[] folders = root.listFiles(File::isDirectory);
        if (folders == null) return;
        Arrays.sort(folders, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        int fallbackCategoryOrder = 10;
        for (File folder : folders) {
            String folderId = this.normalizeId(folder.getName());
            File categoryFile = new File(folder, "categoria.yml");
            MissionCategory category = this.loadCategoryFile(categoryFile, folderId, fallbackCategoryOrder);
            // The fallback advances even for skipped or disabled categories, so each folder's
            // default order stays tied to its alphabetical position.
            fallbackCategoryOrder += 10;
            if (category == null || !category.enabled()) continue;
            loadedCategories.put(category.id(), category);
            // Every .yml file except categoria.yml is a mission file, matched without regard to
            // case.
            File[] files = folder.listFiles(file -> file.isFile()
                    && file.getName().toLowerCase(Locale.ROOT).endsWith(".yml")
                    && !file.getName().equalsIgnoreCase("categoria.yml"));
            if (files == null) continue;
            Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            int fallbackMissionOrder = 10;
            for (File file : files) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                // A file holds either one mission under 'mission' or several under 'missions'
                // keyed by id. Once 'mission' is found, the 'missions' section of that file is not
                // read.
                ConfigurationSection single = config.getConfigurationSection("mission");
                if (single != null) {
                    // The single-mission id defaults to the file name without .yml, normalized:
                    // 'Quebrar Pedra.yml' gives 'quebrar_pedra'.
                    String fallbackId = this.normalizeId(file.getName().replaceFirst("(?i)\\.yml$", ""));
                    Mission mission = this.parseMission(config, "mission.", fallbackId, category.id(), fallbackMissionOrder, this.relativeMissionPath(file));
                    // Fallback mission orders step by 10 in file and key order, so the third
                    // mission read in this folder gets 30 unless it sets its own order.
                    fallbackMissionOrder += 10;
                    this.registerMission(loadedMissions, mission, this.relativeMissionPath(file));
                    continue;
                }
                ConfigurationSection multiple = config.getConfigurationSection("missions");
                if (multiple == null) continue;
                for (String id : multiple.getKeys(false)) {
                    Mission mission = this.parseMission(config, "missions." + id + '.', id, category.id(), fallbackMissionOrder, this.relativeMissionPath(file));
                    fallbackMissionOrder += 10;
                    this.registerMission(loadedMissions, mission, this.relativeMissionPath(file));
                }
            }
        }
    }

    /**
     * A missing categoria.yml yields an enabled default category. Otherwise keys may sit under a
     * 'category' section or at the file root. A blank configured id falls back to the folder id,
     * and an unknown icon falls back to BOOK with a warning.
     */
    private MissionCategory loadCategoryFile(File file, String fallbackId, int fallbackOrder) {
        if (!file.exists()) {
            this.plugin.getLogger().warning("Categoria sem categoria.yml: missoes/" + fallbackId + ". Usando valores automaticos.");
            return new MissionCategory(fallbackId, "&e" + this.readableId(fallbackId), Material.BOOK,
                    List.of("&7Missoes da categoria &f" + this.readableId(fallbackId) + "&7."), fallbackOrder, true);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        String base = config.isConfigurationSection("category") ? "category." : "";
        String id = this.normalizeId(config.getString(base + "id", fallbackId));
        if (id.isBlank()) id = fallbackId;
        Material icon = Material.matchMaterial(config.getString(base + "icon", "BOOK"));
        if (icon == null) {
            this.plugin.getLogger().warning("Icone invalido em " + this.relativeMissionPath(file) + ". Usando BOOK.");
            icon = Material.BOOK;
        }
        return new MissionCategory(id,
                config.getString(base + "display_name", "&e" + this.readableId(id)),
                icon,
                List.copyOf(config.getStringList(base + "description")),
                config.getInt(base + "order", fallbackOrder),
                config.getBoolean(base + "enabled", true));
    }

    /**
     * Categories from the legacy 'categories' section get fallback orders 10, 20, 30 in key order.
     * An unknown icon becomes BOOK without a warning.
     */
    private void loadLegacyCategories(YamlConfiguration config, Map<String, MissionCategory> loadedCategories) {
        ConfigurationSection section = config.getConfigurationSection("categories");
        if (section == null) return;
        int order = 10;
        for (String rawId : section.getKeys(false)) {
            String id = this.normalizeId(rawId);
            String path = "categories." + rawId + '.';
            Material icon = Material.matchMaterial(config.getString(path + "icon", "BOOK"));
            loadedCategories.put(id, new MissionCategory(id,
                    config.getString(path + "display_name", "&e" + this.readableId(id)),
                    icon == null ? Material.BOOK : icon,
                    List.copyOf(config.getStringList(path + "description")),
                    config.getInt(path + "order", order),
                    config.getBoolean(path + "enabled", true)));
            order += 10;
        }
    }

    /**
     * Each legacy mission defaults to category 'geral'. A category not yet known is created with
     * order 900, placing imported categories near the end.
     */
    private void loadLegacyMissions(YamlConfiguration config, Map<String, MissionCategory> loadedCategories,
                                    Map<String, Mission> loadedMissions) {
        ConfigurationSection section = config.getConfigurationSection("missions");
        if (section == null) return;
        int order = 10;
        for (String id : section.getKeys(false)) {
            String category = this.normalizeId(config.getString("missions." + id + ".category", "geral"));
            loadedCategories.computeIfAbsent(category, key -> new MissionCategory(key,
                    "&e" + this.readableId(key), Material.BOOK,
                    List.of("&7Categoria importada do arquivo legado missions.yml."), 900, true));
            Mission mission = this.parseMission(config, "missions." + id + '.', id, category, order, "missions.yml");
            order += 10;
            this.registerMission(loadedMissions, mission, "missions.yml (compatibilidade)");
        }
    }

    /**
     * Returns null when the id is blank, the mission is disabled, the type is unknown, amount is
     * below 1, or any target entry is invalid for the type; registerMission ignores null. An
     * unknown icon only falls back to BOOK. A mission's own 'category' key overrides the folder or
     * legacy default.
     */
    private Mission parseMission(YamlConfiguration config, String path, String rawId, String defaultCategory,
                                 int fallbackOrder, String source) {
        String normalizedId = this.normalizeId(config.getString(path + "id", rawId));
        if (normalizedId.isBlank() || !config.getBoolean(path + "enabled", true)) return null;
        Material icon = Material.matchMaterial(config.getString(path + "icon", "BOOK"));
        if (icon == null) {
            this.plugin.getLogger().warning("Icone invalido na missao '" + normalizedId + "' em " + source + ". Usando BOOK.");
            icon = Material.BOOK;
        }
        MissionType type = this.parseType(config.getString(path + "type", "BREAK_BLOCK"), normalizedId);
        if (type == null) return null;
        String category = this.normalizeId(config.getString(path + "category", defaultCategory));
        long requiredAmount = config.getLong(path + "amount", 1L);
        if (requiredAmount < 1L) {
            this.plugin.getLogger().warning("Amount invalido na missao '" + normalizedId + "' em " + source + ". Missao ignorada.");
            return null;
        }
        String target = config.getString(path + "target", "");
        MissionTarget targetMatcher = MissionTarget.parse(target);
        List<String> invalidTargets = targetMatcher.invalidEntries(type);
        if (!invalidTargets.isEmpty()) {
            this.plugin.getLogger().warning("Target invalido na missao '" + normalizedId + "' em " + source
                    + ": " + String.join(", ", invalidTargets) + ". Missao ignorada.");
            return null;
        }
        // Negative money, bank and XP rewards are clamped to zero, so later checks only see zero
        // or positive values.
        Mission.Reward reward = new Mission.Reward(
                Math.max(0.0, config.getDouble(path + "rewards.money", 0.0)),
                Math.max(0.0, config.getDouble(path + "rewards.island_bank", 0.0)),
                Math.max(0L, config.getLong(path + "rewards.island_xp", 0L)),
                List.copyOf(config.getStringList(path + "rewards.commands")),
                List.copyOf(config.getStringList(path + "rewards.items"))
        );
        // Defaults: require_own_island true, count_visitors false, anti_dupe_check true,
        // anti_reuse_position false, scope ISLAND. display_name falls back to the raw key, not the
        // normalized id.
        Mission mission = new Mission(
                normalizedId,
                category,
                config.getInt(path + "order", fallbackOrder),
                config.getString(path + "display_name", rawId),
                icon,
                type,
                target == null ? "" : target,
                this.configuredTargetDisplayName(config.getString(path + "target_display_name", ""), target, type),
                targetMatcher,
                requiredAmount,
                config.getBoolean(path + "require_own_island", true),
                config.getBoolean(path + "count_visitors", false),
                config.getBoolean(path + "count_for_visited_island", false),
                this.parseCountMode(config.getString(path + "count_mode", "AMOUNT"), normalizedId),
                config.getBoolean(path + "anti_dupe_check", true),
                config.getBoolean(path + "anti_reuse_position", false),
                MissionScope.parse(config.getString(path + "scope", "ISLAND")),
                this.parseRequiredItems(normalizedId, config.getStringList(path + "required_items")),
                List.copyOf(config.getStringList(path + "description")),
                reward
        );
        // Parses reward items once only so bad entries are logged at load. The result is discarded
        // and the mission is kept.
        this.validateRewardItems(mission);
        return mission;
    }

    /**
     * Later registrations win. put replaces an earlier mission with the same id, and the replacing
     * source is named in the warning.
     */
    private void registerMission(Map<String, Mission> loaded, Mission mission, String source) {
        if (mission == null) return;
        Mission previous = loaded.put(mission.id(), mission);
        if (previous != null) {
            this.plugin.getLogger().warning("Missao duplicada '" + mission.id()
                    + "'. A definicao de " + source + " substituiu a anterior.");
        }
    }

    /**
     * Path relative to the plugin data folder, with forward slashes on every platform, used in log
     * messages.
     */
    private String relativeMissionPath(File file) {
        return this.plugin.getDataFolder().toPath().relativize(file.toPath())
                .toString().replace(File.separatorChar, '/');
    }

    /**
     * Ids are compared in this form everywhere: trimmed, lower-cased with the root locale, and
     * spaces turned into underscores. For example, ' Pesca Avancada ' gives 'pesca_avancada'. Null
     * gives an empty string, which callers treat as blank.
     */
    private String normalizeId(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Builds a title from an id for default names. Hyphens count as underscores and empty parts
     * are skipped, so 'minerio-raro__extra' gives 'Minerio Raro Extra'. A blank id gives 'Geral'.
     */
    private String readableId(String id) {
        if (id == null || id.isBlank()) return "Geral";
        return Arrays.stream(id.replace('-', '_').split("_"))
                .filter(part -> !part.isBlank())
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1).toLowerCase(Locale.ROOT))
                .collect(java.util.stream.Collectors.joining(" "));
    }

    /**
     * Unmodifiable snapshot in sequence order, so callers cannot alter the live map.
     */
    public Collection<Mission> all() {
        return List.copyOf(this.missions.values());
    }

    public Collection<MissionCategory> categories() {
        return List.copyOf(this.categoriesWithMissions());
    }

    /**
     * A category is kept only if some loaded mission points at it. Each call scans all missions
     * once per category.
     */
    private List<MissionCategory> categoriesWithMissions() {
        return this.categories.values().stream()
                .filter(category -> this.missions.values().stream()
                        .anyMatch(mission -> mission.category().equals(category.id())))
                .toList();
    }

    /**
     * Looks up the normalized id, so 'Pesca Rara' finds 'pesca_rara'. Unknown or disabled
     * categories give null.
     */
    public MissionCategory category(String id) {
        return id == null ? null : this.categories.get(this.normalizeId(id));
    }

    /**
     * Filters the ordered mission map, so the result keeps sequence order. An unknown id gives an
     * empty list.
     */
    public List<Mission> missionsInCategory(String categoryId) {
        String normalized = this.normalizeId(categoryId);
        return this.missions.values().stream()
                .filter(mission -> mission.category().equals(normalized))
                .toList();
    }

    public Mission get(String id) {
        return id == null || id.isBlank() ? null : this.missions.get(this.normalizeId(id));
    }

    /**
     * Builds the goal line from type, amount and target display name. VISIT_ISLAND and
     * PLAY_TIME_ON_ISLAND leave out the target, DELIVER_ITEM leaves out the amount, and any type
     * without its own case uses the generic 'Complete N vez(es)' form.
     */
    public String objectiveText(Mission mission) {
        if (mission == null) return "Objetivo indisponível";
        String target = mission.targetDisplayName();
        return switch (mission.type()) {
            case BREAK_BLOCK -> "Quebre " + mission.amount() + " bloco(s): " + target;
            case PLACE_BLOCK -> "Coloque " + mission.amount() + " bloco(s): " + target;
            case GENERATOR_MINE -> "Minere " + mission.amount() + " bloco(s) do gerador: " + target;
            case FARM_PLANT -> "Plante " + mission.amount() + " cultivo(s): " + target;
            case FARM_HARVEST -> "Colha " + mission.amount() + " cultivo(s) maduro(s): " + target;
            case TREE_CHOP -> "Corte " + mission.amount() + " tronco(s): " + target;
            case MOB_KILL, HOSTILE_MOB_KILL, PASSIVE_MOB_KILL -> "Derrote " + mission.amount() + " criatura(s): " + target;
            case FISH -> "Pesque " + mission.amount() + " item(ns): " + target;
            case DELIVER_ITEM -> "Entregue os itens pedidos: " + target;
            case COLLECT_ITEM -> "Colete " + mission.amount() + " item(ns): " + target;
            case CRAFT -> "Fabrique " + mission.amount() + " item(ns): " + target;
            case SMELT -> "Asse ou funda " + mission.amount() + " item(ns): " + target;
            case CONSUME_ITEM -> "Consuma " + mission.amount() + " item(ns): " + target;
            case VISIT_ISLAND -> "Visite " + mission.amount() + " ilha(s)";
            case PLAY_TIME_ON_ISLAND -> "Jogue por " + mission.amount() + " segundo(s)";
            default -> "Complete " + mission.amount() + " vez(es): " + target;
        };
    }

    /**
     * Lists only positive rewards, in a fixed order. Items are counted by configured entries, not
     * total quantity, and any commands show as one 'recompensa especial'. For example, money 100
     * with two item entries gives '$100.0, 2 tipo(s) de item'.
     */
    public String rewardSummary(Mission mission) {
        if (mission == null) return "Nenhuma recompensa";
        java.util.List<String> rewards = new java.util.ArrayList<>();
        if (mission.reward().money() > 0.0D) rewards.add("$" + mission.reward().money());
        if (mission.reward().islandBank() > 0.0D) rewards.add("$" + mission.reward().islandBank() + " no banco da ilha");
        if (mission.reward().islandXp() > 0L) rewards.add(mission.reward().islandXp() + " XP da ilha");
        if (!mission.reward().items().isEmpty()) rewards.add(mission.reward().items().size() + " tipo(s) de item");
        if (!mission.reward().commands().isEmpty()) rewards.add("recompensa especial");
        return rewards.isEmpty() ? "Nenhuma recompensa" : String.join(", ", rewards);
    }

    public MissionProgressionMode progressionMode() {
        return this.progressionMode;
    }

    /**
     * 1-based position in the mission's sequence: the whole list under GLOBAL, its category
     * otherwise. Returns 0 for null or a mission that is not loaded. For example, the third
     * mission of its category returns 3.
     */
    public int missionOrder(Mission mission) {
        if (mission == null) return 0;
        List<Mission> sequence = this.progressionMode == MissionProgressionMode.GLOBAL
                ? List.copyOf(this.missions.values())
                : this.missionsInCategory(mission.category());
        for (int index = 0; index < sequence.size(); index++) {
            if (sequence.get(index).id().equals(mission.id())) return index + 1;
        }
        return 0;
    }

    public int missionCount() {
        return this.missions.size();
    }

    /**
     * Length of the same sequence that missionOrder counts against.
     */
    public int missionCount(Mission mission) {
        if (mission == null || this.progressionMode == MissionProgressionMode.GLOBAL) {
            return this.missionCount();
        }
        return this.missionsInCategory(mission.category()).size();
    }

    /**
     * Counts completions only among currently loaded missions of the category. A null island
     * counts as none.
     */
    public int completedInCategory(UUID playerId, Island island, String categoryId) {
        if (island == null) return 0;
        return (int) this.missionsInCategory(categoryId).stream()
                .filter(mission -> island.isMissionCompleted(playerId, mission))
                .count();
    }

    /**
     * Mission just before this one in its sequence. Returns null for the first mission or one
     * missing from the sequence. deliver uses it to name the blocking mission in the locked
     * message.
     */
    public Mission previousMission(Mission mission) {
        if (mission == null) return null;
        List<Mission> sequence = this.progressionMode == MissionProgressionMode.GLOBAL
                ? List.copyOf(this.missions.values())
                : this.missionsInCategory(mission.category());
        Mission previous = null;
        for (Mission configured : sequence) {
            if (configured.id().equals(mission.id())) return previous;
            previous = configured;
        }
        return null;
    }

    public Mission activeMission(Player player, Island island) {
        return this.activeMission(player == null ? null : player.getUniqueId(), island);
    }

    /**
     * First active mission. Under the per-category mode, this is the first incomplete mission of
     * the first category with missions.
     */
    public Mission activeMission(UUID playerId, Island island) {
        List<Mission> active = this.activeMissions(playerId, island);
        return active.isEmpty() ? null : active.getFirst();
    }

    /**
     * Ignores the progression mode and returns the first incomplete mission of the category in
     * sequence order, or null when all are done.
     */
    public Mission activeMission(UUID playerId, Island island, String categoryId) {
        if (island == null) return null;
        for (Mission mission : this.missionsInCategory(categoryId)) {
            if (!island.isMissionCompleted(playerId, mission)) return mission;
        }
        return null;
    }

    /**
     * NONE returns every incomplete mission. GLOBAL returns at most the first incomplete mission
     * overall. Any other mode returns the first incomplete mission of each category that has
     * missions.
     */
    private List<Mission> activeMissions(UUID playerId, Island island) {
        if (island == null) return List.of();
        if (this.progressionMode == MissionProgressionMode.NONE) {
            return this.missions.values().stream()
                    .filter(mission -> !island.isMissionCompleted(playerId, mission))
                    .toList();
        }
        if (this.progressionMode == MissionProgressionMode.GLOBAL) {
            for (Mission mission : this.missions.values()) {
                if (!island.isMissionCompleted(playerId, mission)) return List.of(mission);
            }
            return List.of();
        }
        List<Mission> active = new ArrayList<>();
        for (MissionCategory category : this.categoriesWithMissions()) {
            Mission mission = this.activeMission(playerId, island, category.id());
            if (mission != null) active.add(mission);
        }
        return active;
    }

    public boolean isUnlocked(Player player, Island island, Mission mission) {
        return this.isUnlocked(player == null ? null : player.getUniqueId(), island, mission);
    }

    /**
     * Walks the sequence from the start, and a mission is unlocked only if every earlier one is
     * complete. For example, with A, B and C and only A done, B is unlocked and C is not. A
     * mission outside the sequence returns false, and NONE unlocks everything.
     */
    public boolean isUnlocked(UUID playerId, Island island, Mission mission) {
        if (island == null || mission == null) return false;
        if (this.progressionMode == MissionProgressionMode.NONE) return true;
        List<Mission> sequence = this.progressionMode == MissionProgressionMode.GLOBAL
                ? List.copyOf(this.missions.values())
                : this.missionsInCategory(mission.category());
        for (Mission configured : sequence) {
            if (configured.id().equals(mission.id())) return true;
            if (!island.isMissionCompleted(playerId, configured)) return false;
        }
        return false;
    }

    /**
     * Completed missions are never active, and under NONE every incomplete one is. Otherwise the
     * mission must appear, by id, among activeMissions.
     */
    public boolean isActive(Player player, Island island, Mission mission) {
        if (island == null || mission == null || this.isCompleted(player, island, mission)) return false;
        if (this.progressionMode == MissionProgressionMode.NONE) return true;
        UUID playerId = player == null ? null : player.getUniqueId();
        return this.activeMissions(playerId, island).stream()
                .anyMatch(active -> active.id().equals(mission.id()));
    }

    public long playtimeIntervalSeconds() {
        return this.playtimeIntervalSeconds;
    }

    public long progressOf(Player player, Island island, Mission mission) {
        return this.progressOf(player == null ? null : player.getUniqueId(), island, mission);
    }

    /**
     * Progress lives on the island, keyed by player id and mission. It is 0 for a null island or
     * mission.
     */
    public long progressOf(UUID playerId, Island island, Mission mission) {
        if (island == null || mission == null) return 0L;
        return island.getMissionProgress(playerId, mission);
    }

    public boolean isCompleted(Player player, Island island, Mission mission) {
        return this.isCompleted(player == null ? null : player.getUniqueId(), island, mission);
    }

    public boolean isCompleted(UUID playerId, Island island, Mission mission) {
        return island != null && mission != null && island.isMissionCompleted(playerId, mission);
    }

    public int percent(Player player, Island island, Mission mission) {
        return this.percent(player == null ? null : player.getUniqueId(), island, mission);
    }

    /**
     * Integer percentage, truncated and capped at 100. For example, progress 3 of 8 gives 37. A
     * null island yields progress 0 and so 0.
     */
    public int percent(UUID playerId, Island island, Mission mission) {
        if (mission == null || mission.amount() <= 0L) return 0;
        return (int) Math.min(100.0, this.progressOf(playerId, island, mission) * 100.0 / mission.amount());
    }

    /**
     * Shortcut with an empty context: no position, tags or value.
     */
    public boolean progress(Player player, Island island, MissionType type, String target, long amount) {
        return this.progress(player, island, type, target, amount, MissionProgressContext.empty());
    }

    /**
     * Builds a context from a block position and tags, with both boolean flags false.
     */
    public boolean progress(Player player, Island island, MissionType type, String target, long amount,
                            BlockKey position, Collection<String> tags) {
        return this.progress(player, island, type, target, amount,
                MissionProgressContext.of(position, false, false, tags));
    }

    /**
     * Public entry point. No single mission is forced, so every matching active mission can take
     * the progress.
     */
    public boolean progress(Player player, Island island, MissionType type, String target, long amount,
                            MissionProgressContext context) {
        return this.progress(player, island, type, target, amount, context, null);
    }

    /**
     * When only is set, no other mission receives the progress.
     */
    private boolean progress(Player player, Island island, MissionType type, String target, long amount,
                             MissionProgressContext context, Mission only) {
        // A zero or negative amount is rejected before any mission is examined.
        if (player == null || island == null || type == null || amount <= 0L) return false;
        MissionProgressContext safeContext = context == null ? MissionProgressContext.empty() : context;
        List<Mission> completed = new ArrayList<>();
        // Collected while the island lock is held and acted on after it is released, so saves,
        // messages and rewards run outside the synchronized block.
        Map<Mission, Long> halfwayReached = new LinkedHashMap<>();
        // State of each changed mission before its change, used to undo progress if the critical
        // save fails.
        Map<Mission, MissionState> previousStates = new LinkedHashMap<>();
        boolean changed = false;
        UUID playerId = player.getUniqueId();
        // The island object is the lock for mission state, both here and in the rollback below.
        synchronized (island) {
            // Only active missions are candidates, so a locked mission later in a sequence gains
            // nothing from this event.
            Collection<Mission> candidates = this.activeMissions(playerId, island);
            for (Mission mission : candidates) {
                if (mission.type() != type) continue;
                if (only != null && !only.id().equals(mission.id())) continue;
                if (!this.canCount(player, island, mission, safeContext)) continue;
                if (island.isMissionCompleted(playerId, mission)) continue;
                if (!this.canCountContext(mission, safeContext)) continue;
                if (!mission.targetMatcher().matches(target, safeContext.tags())) continue;
                long effectiveAmount = this.effectiveAmount(mission, type, amount, safeContext);
                if (effectiveAmount <= 0L) continue;
                // State is captured before rememberMissionPosition, so a rollback also forgets a
                // position recorded just below.
                MissionState previous = this.captureMissionState(island, playerId, mission);
                // With anti_reuse_position, a position already remembered for this mission makes
                // rememberMissionPosition return false, and the event is skipped. Events with no
                // position are not checked.
                if (mission.antiReusePosition() && safeContext.position() != null
                        && !island.rememberMissionPosition(playerId, mission, safeContext.position().toString())) {
                    continue;
                }
                long current = island.getMissionProgress(playerId, mission);
                long next = this.nextProgress(type, current, effectiveAmount, mission.amount());
                // Progress already at the cap, or an absolute reading not above the stored value,
                // changes nothing and records no snapshot.
                if (next == current) continue;
                previousStates.put(mission, previous);
                island.setMissionProgress(playerId, mission, next);
                changed = true;
                // Halfway is half the amount rounded up, at least 1: amount 5 gives 3, amount 2
                // gives 1. It is announced only when this event crosses it without completing the
                // mission. It is never announced for amount 1, where halfway equals the amount.
                long halfway = Math.max(1L, (mission.amount() + 1L) / 2L);
                if (this.notifyHalfway && halfway < mission.amount() && current < halfway && next >= halfway
                        && next < mission.amount()) {
                    halfwayReached.put(mission, next);
                }
                // The mission joins completed only when completeMission returns true.
                if (next >= mission.amount() && island.completeMission(playerId, mission)) {
                    completed.add(mission);
                }
            }
        }
        if (changed) {
            // Completions and deliveries are saved at once with saveIslandCritical, while other
            // progress is debounced. If the critical save fails, every snapshot is restored under
            // the lock and the player gets a storage error. No messages or rewards follow, and
            // false is returned, which makes deliver hand items back.
            boolean requiresCriticalSave = !completed.isEmpty() || type == MissionType.DELIVER_ITEM;
            if (!requiresCriticalSave) {
                this.scheduleSave(island);
            } else if (!this.plugin.getIslandManager().saveIslandCritical(island)) {
                synchronized (island) {
                    previousStates.forEach((mission, state) -> this.restoreMissionState(island, playerId, mission, state));
                }
                this.plugin.getLanguageService().send(player, "island.storage_error");
                return false;
            }
        }
        // Messages and rewards run only once the change is stored. rewardAndAnnounce may call
        // progress again for chained missions.
        halfwayReached.forEach((mission, progress) -> this.sendHalfwayMessage(player, mission, progress));
        completed.forEach(mission -> this.rewardAndAnnounce(player, island, mission));
        return changed;
    }

    public void progressVisit(Player player, Island visitedIsland) {
        if (player == null) return;
        Island ownIsland = this.plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (ownIsland != null) {
            this.progress(player, ownIsland, MissionType.VISIT_ISLAND, "VISIT_ISLAND", 1L,
                    new MissionProgressContext(null, false, false, true, Set.of("VISIT_ISLAND")));
        }
        // The visited island gets progress only if some loaded mission enables both
        // count_for_visited_island and count_visitors. It never does when the player is on their
        // own island.
        if (visitedIsland != null && this.hasVisitedIslandProgressMissions()
                && (ownIsland == null || !ownIsland.getId().equals(visitedIsland.getId()))) {
            this.progress(player, visitedIsland, MissionType.VISIT_ISLAND, "VISIT_ISLAND", 1L,
                    new MissionProgressContext(null, false, false, true,
                            Set.of("VISITOR", "VISITED_ISLAND")));
        }
    }

    /**
     * Checks run in a fixed order, so the player hears the first failing reason: not found, wrong
     * type, already done, locked, not allowed to count, missing items. Items are taken before
     * progress is applied. They are given back, overflowing to the ground, when progress returns
     * false.
     */
    public boolean deliver(Player player, Island island, String missionId) {
        Mission mission = this.get(missionId);
        if (player == null || island == null || mission == null) {
            if (player != null) this.plugin.getLanguageService().send(player, "mission.not_found");
            return false;
        }
        if (mission.type() != MissionType.DELIVER_ITEM) {
            this.plugin.getLanguageService().send(player, "mission.not_deliverable");
            return false;
        }
        if (island.isMissionCompleted(player.getUniqueId(), mission)) {
            this.plugin.getLanguageService().send(player, "mission.already_completed");
            return false;
        }
        if (!this.isUnlocked(player, island, mission)) {
            Mission previous = this.previousMission(mission);
            this.plugin.getLanguageService().send(player, "mission.locked", java.util.Map.of(
                    "previous", previous == null ? "-" : previous.displayName()));
            return false;
        }
        if (!this.canCount(player, island, mission, MissionProgressContext.empty())) {
            this.plugin.getLanguageService().send(player, "island.no_permission_island");
            return false;
        }
        if (!this.hasRequiredItems(player, mission.requiredItems())) {
            this.plugin.getLanguageService().send(player, "mission.deliver_missing");
            return false;
        }
        this.removeRequiredItems(player, mission.requiredItems());
        // A blank target takes the first required item's material name so target matching has a
        // value. For example, required 'IRON_INGOT:32' gives 'IRON_INGOT'.
        String target = mission.target().isBlank() && !mission.requiredItems().isEmpty()
                ? mission.requiredItems().getFirst().material().name()
                : mission.target();
        // Passing the mission as the only one stops this delivery from advancing any other
        // DELIVER_ITEM mission.
        if (!this.progress(player, island, MissionType.DELIVER_ITEM, target, 1L, MissionProgressContext.empty(), mission)) {
            this.restoreRequiredItems(player, mission.requiredItems());
            return false;
        }
        this.plugin.getLanguageService().send(player, "mission.delivered");
        return true;
    }

    public void recordSell(Player player, Island island, Material material, long amount) {
        this.recordSell(player, island, material, amount, 0.0D);
    }

    /**
     * Returns early only when both amount and value are zero or negative. The context carries the
     * sale value, clamped to zero, for VALUE count mode. A null material uses the generic
     * SELL_ITEMS target.
     */
    public void recordSell(Player player, Island island, Material material, long amount, double value) {
        if (amount <= 0L && value <= 0.0D) return;
        MissionProgressContext context = new MissionProgressContext(
                null, false, false, true, Set.of("SELL_ITEMS", "SELL_VALUE"), Math.max(0.0D, value));
        if (material == null) {
            this.progress(player, island, MissionType.SELL_ITEMS, "SELL_ITEMS", amount, context);
            return;
        }
        this.progress(player, island, MissionType.SELL_ITEMS, material.name(), amount, context);
    }

    /**
     * Progress from a visited island counts only for missions with count_for_visited_island. A
     * require_own_island mission counts only on the island that getIslandByPlayer returns for this
     * player.
     */
    private boolean canCount(Player player, Island island, Mission mission, MissionProgressContext context) {
        if (player == null || island == null || mission == null) return false;
        if (mission.type() == MissionType.VISIT_ISLAND && context != null
                && context.tags().contains("VISITED_ISLAND") && !mission.countForVisitedIsland()) {
            return false;
        }
        Island playerIsland = this.plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (mission.requireOwnIsland() && (playerIsland == null || !playerIsland.getId().equals(island.getId()))) return false;
        boolean member = island.isMember(player.getUniqueId());
        // Non-members count only for missions that allow visitors and do not require the player's
        // own island.
        if (!member) return mission.countVisitors() && !mission.requireOwnIsland();
        return true;
    }

    /**
     * GENERATOR_MINE counts only generated blocks, whatever anti_dupe_check says. With
     * anti_dupe_check, block breaking and tree chopping skip player-placed blocks, and harvests
     * need the MATURE_CROP tag.
     */
    private boolean canCountContext(Mission mission, MissionProgressContext context) {
        if (mission.type() == MissionType.GENERATOR_MINE) return context.generatedBlock();
        if (!mission.antiDupe()) return true;
        return switch (mission.type()) {
            case BREAK_BLOCK, TREE_CHOP -> !context.placedBlock();
            case FARM_HARVEST -> context.tags().contains("MATURE_CROP");
            default -> true;
        };
    }

    /**
     * For SELL_ITEMS missions in VALUE mode, the rounded sale value replaces the item count. For
     * example, value 12.6 counts as 13, while 0.4 gives 0, which the caller skips.
     */
    private long effectiveAmount(Mission mission, MissionType type, long amount, MissionProgressContext context) {
        if (type == MissionType.SELL_ITEMS && mission.countMode().equalsIgnoreCase("VALUE")) {
            return Math.max(0L, Math.round(context.value()));
        }
        return amount;
    }

    private boolean hasVisitedIslandProgressMissions() {
        return this.missions.values().stream().anyMatch(mission ->
                mission.type() == MissionType.VISIT_ISLAND && mission.countForVisitedIsland() && mission.countVisitors());
    }

    /**
     * Absolute types keep the larger of stored and reported values, while the rest add. The result
     * is clamped to 0..required. For example, BANK_BALANCE stored 40 with reading 30 stays 40, and
     * BREAK_BLOCK 8 plus 5 with required 10 gives 10.
     */
    private long nextProgress(MissionType type, long current, long amount, long required) {
        long next = switch (type) {
            case BANK_BALANCE, ISLAND_LEVEL, ISLAND_XP, COMPLETE_MISSIONS -> Math.max(current, amount);
            default -> current + amount;
        };
        return Math.max(0L, Math.min(required, next));
    }

    /**
     * Grants rewards for a mission that was just completed and saved, then announces it.
     */
    private void rewardAndAnnounce(Player player, Island island, Mission mission) {
        long previousXp = island.getXp();
        int previousLevel = island.getLevel();
        double previousBank = island.getBank();
        boolean internalChanged = false;
        if (mission.reward().islandXp() > 0L) {
            island.addXp(mission.reward().islandXp());
            internalChanged = true;
        }
        if (mission.reward().islandBank() > 0.0D) {
            island.setBank(island.getBank() + mission.reward().islandBank());
            internalChanged = true;
        }
        // XP and bank rewards are saved before anything outside the island is granted. If that
        // save fails, XP, level and bank are restored, and the island is locked and saved again.
        // The method then returns before money, commands, items, further progress, messages or the
        // event.
        if (internalChanged && !this.plugin.getIslandManager().saveIslandCritical(island)) {
            island.setXp(previousXp);
            island.setLevel(previousLevel);
            island.setBank(previousBank);
            island.setLocked(true);
            this.plugin.getIslandManager().saveIslandCritical(island);
            this.plugin.getLogger().severe("A recompensa interna da missao " + mission.id()
                    + " nao pode ser persistida para a ilha " + island.getId()
                    + ". A ilha foi bloqueada para revisao.");
            this.plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        // Absolute XP and level values go to ISLAND_XP and ISLAND_LEVEL missions, whose
        // nextProgress keeps the larger of stored and reported.
        if (mission.reward().islandXp() > 0L) {
            this.progress(player, island, MissionType.ISLAND_XP, "ISLAND_XP", island.getXp());
            this.progress(player, island, MissionType.ISLAND_LEVEL, "ISLAND_LEVEL", island.getLevel());
        }
        // A failed money deposit is only logged, and the remaining rewards are still given.
        if (mission.reward().money() > 0.0D
                && !this.plugin.getEconomyService().deposit(player, mission.reward().money())) {
            this.plugin.getLogger().warning("Nao foi possivel entregar a recompensa em dinheiro da missao "
                    + mission.id() + " para " + player.getName() + ".");
        }
        // Commands run as the console after apply fills in the placeholders.
        for (String command : mission.reward().commands()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), this.apply(player, island, command));
        // Items that do not fit in the inventory are dropped at the player's location.
        for (ItemStack item : this.parseRewardItems(mission)) {
            player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
        // The count of completed loaded missions goes to COMPLETE_MISSIONS missions as an absolute
        // value. Completing one mission can therefore complete another and re-enter this method.
        this.progress(player, island, MissionType.COMPLETE_MISSIONS, mission.id(), this.completedMissionCount(player.getUniqueId(), island),
                null, Set.of("COMPLETE_MISSIONS"));
        // The message and sound are throttled by canSendCompletion, while the event below fires
        // regardless.
        if (this.notifyCompleted && this.canSendCompletion(player.getUniqueId(), mission.id())) {
            this.plugin.getLanguageService().send(player, "mission.completed", java.util.Map.of(
                    "mission", mission.displayName(), "progress", String.valueOf(mission.amount()),
                    "amount", String.valueOf(mission.amount()), "percent", "100",
                    "rewards", this.rewardSummary(mission)));
            this.plugin.getSoundService().playConfiguredSound(player, "sounds.mission_complete");
        }
        Bukkit.getPluginManager().callEvent(new MissionCompleteEvent(player, island, mission));
    }

    /**
     * Snapshots progress, the completion flag and remembered positions. Under PLAYER scope,
     * positions come from the per-player map, otherwise from the island-wide map, keyed by
     * lower-cased id. They are copied into a new set so later changes leave the snapshot intact.
     */
    private MissionState captureMissionState(Island island, UUID playerId, Mission mission) {
        String id = mission.id().toLowerCase(Locale.ROOT);
        Set<String> positions = mission.scope() == MissionScope.PLAYER
                ? new HashSet<>(island.getPlayerMissionUniquePositions()
                .getOrDefault(playerId, Map.of()).getOrDefault(id, Set.of()))
                : new HashSet<>(island.getMissionUniquePositions().getOrDefault(id, Set.of()));
        return new MissionState(island.getMissionProgress(playerId, mission),
                island.isMissionCompleted(playerId, mission),
                positions);
    }

    /**
     * Rebuilds a mission from a snapshot. It resets the mission and reapplies progress, then
     * either completes it again or removes the id from the completion set of its scope. It reloads
     * positions with a null owner for island scope and marks the island dirty.
     */
    private void restoreMissionState(Island island, UUID playerId, Mission mission, MissionState state) {
        String id = mission.id().toLowerCase(Locale.ROOT);
        island.resetMission(playerId, mission);
        island.setMissionProgress(playerId, mission, state.progress());
        if (state.completed()) {
            island.completeMission(playerId, mission);
        } else if (mission.scope() == MissionScope.PLAYER) {
            Set<String> completed = island.getCompletedPlayerMissions().get(playerId);
            if (completed != null) completed.remove(id);
        } else {
            island.getCompletedMissions().remove(id);
        }
        UUID positionOwner = mission.scope() == MissionScope.PLAYER ? playerId : null;
        for (String position : state.positions()) island.loadMissionPosition(positionOwner, id, position);
        island.markDirty();
    }

    /**
     * Gives back the configured quantities, not the exact stacks that were removed. Overflow is
     * dropped at the player's location.
     */
    private void restoreRequiredItems(Player player, List<Mission.RequiredItem> requiredItems) {
        for (Mission.RequiredItem required : requiredItems) {
            ItemStack stack = new ItemStack(required.material(), required.amount());
            player.getInventory().addItem(stack).values().forEach(left ->
                    player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
    }

    /**
     * Two throttles share completionCooldownMillis: one per player and mission, one per player. If
     * only the player throttle blocks, the mission key is still stamped, so that mission stays
     * quiet for another full cooldown. For example, with 1500 ms, completing A at 0 and B at 500
     * announces only A.
     */
    private boolean canSendCompletion(UUID playerId, String missionId) {
        String key = playerId + ":" + missionId;
        long now = System.currentTimeMillis();
        long last = this.completionMessages.getOrDefault(key, 0L);
        if (now - last < this.completionCooldownMillis) return false;
        long playerLast = this.completionFeedback.getOrDefault(playerId, 0L);
        if (now - playerLast < this.completionCooldownMillis) {
            this.completionMessages.put(key, now);
            return false;
        }
        this.completionMessages.put(key, now);
        this.completionFeedback.put(playerId, now);
        return true;
    }

    /**
     * Does nothing when the language file has no mission.halfway entry, and is otherwise throttled
     * per player and mission. The percent uses integer division, so 3 of 5 gives 60.
     */
    private void sendHalfwayMessage(Player player, Mission mission, long progress) {
        if (player == null || mission == null || !this.plugin.getLanguageService().has("mission.halfway")) return;
        String key = player.getUniqueId() + ":" + mission.id() + ":halfway";
        long now = System.currentTimeMillis();
        long last = this.progressMessages.getOrDefault(key, 0L);
        if (now - last < this.progressMessageCooldownMillis) return;
        this.progressMessages.put(key, now);
        int percent = mission.amount() <= 0L ? 0 : (int) Math.min(100L, progress * 100L / mission.amount());
        this.plugin.getLanguageService().send(player, "mission.halfway", java.util.Map.of(
                "mission", mission.displayName(),
                "progress", String.valueOf(progress),
                "amount", String.valueOf(mission.amount()),
                "percent", String.valueOf(percent)));
        this.plugin.getSoundService().playConfiguredSound(player, "sounds.mission_halfway");
    }

    /**
     * Debounces saves per island. Each call cancels that island's pending task and starts a new
     * one, so a burst of progress produces one async save saveDebounceTicks after the last event.
     */
    private void scheduleSave(Island island) {
        if (island == null) return;
        if (this.saveDebounceTicks <= 0L) {
            this.plugin.getIslandManager().saveIslandAsync(island);
            return;
        }
        BukkitTask previous = this.pendingSaves.remove(island.getId());
        if (previous != null) previous.cancel();
        BukkitTask task = Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            this.pendingSaves.remove(island.getId());
            // An island deleted in the meantime is not written back.
            if (this.plugin.getIslandManager().getIsland(island.getId()).isPresent()) this.plugin.getIslandManager().saveIslandAsync(island);
        }, this.saveDebounceTicks);
        this.pendingSaves.put(island.getId(), task);
    }

    /**
     * Cancels pending debounced saves without running them and clears all throttle timestamps.
     */
    public void shutdown() {
        this.cancelPendingSaves();
        this.completionMessages.clear();
        this.progressMessages.clear();
        this.completionFeedback.clear();
    }

    private void cancelPendingSaves() {
        for (BukkitTask task : this.pendingSaves.values()) task.cancel();
        this.pendingSaves.clear();
    }

    /**
     * Counts only missions still loaded, so completions of removed missions are left out.
     */
    private long completedMissionCount(UUID playerId, Island island) {
        if (island == null) return 0L;
        return this.missions.values().stream().filter(mission -> island.isMissionCompleted(playerId, mission)).count();
    }

    /**
     * An explicit target_display_name wins, and a blank or ANY target gets a generic label by
     * type. Otherwise everything up to the first colon is dropped, and each comma entry is
     * lower-cased with underscores as spaces and its first letter raised. For example,
     * 'tag:OAK_LOG, BIRCH_LOG' gives 'Oak log, Birch log'.
     */
    private String configuredTargetDisplayName(String configured, String target, MissionType type) {
        if (configured != null && !configured.isBlank()) return configured;
        String normalized = target == null ? "" : target.trim();
        if (normalized.isBlank() || normalized.equalsIgnoreCase("ANY")) {
            return switch (type) {
                case BREAK_BLOCK, PLACE_BLOCK, GENERATOR_MINE -> "Qualquer bloco válido";
                case MOB_KILL, HOSTILE_MOB_KILL, PASSIVE_MOB_KILL -> "Qualquer mob válido";
                case DELIVER_ITEM, COLLECT_ITEM, CRAFT, SMELT, CONSUME_ITEM -> "Qualquer item válido";
                default -> "Objetivo da missão";
            };
        }
        String value = normalized;
        int separator = value.indexOf(':');
        if (separator >= 0 && separator + 1 < value.length()) value = value.substring(separator + 1);
        return Arrays.stream(value.split(",")).map(String::trim)
                .map(entry -> entry.toLowerCase(Locale.ROOT).replace('_', ' '))
                .filter(entry -> !entry.isBlank())
                .map(entry -> Character.toUpperCase(entry.charAt(0)) + entry.substring(1))
                .collect(java.util.stream.Collectors.joining(", "));
    }

    /**
     * The raw type is normalized by MissionTarget.normalize before matching enum names, and
     * SHEAR_ENTITY is accepted for SHEAR_ANIMAL. An unknown name logs a warning and returns null,
     * which drops the mission.
     */
    private MissionType parseType(String raw, String id) {
        String normalized = MissionTarget.normalize(raw);
        if (normalized.equals("SHEAR_ENTITY")) return MissionType.SHEAR_ANIMAL;
        try { return MissionType.valueOf(normalized); }
        catch (Exception exception) {
            this.plugin.getLogger().warning("Tipo invalido na missao '" + id + "': " + raw + ". Missao ignorada.");
            return null;
        }
    }

    /**
     * Accepts AMOUNT or VALUE, ignoring case and surrounding spaces. Anything else is logged and
     * falls back to AMOUNT.
     */
    private String parseCountMode(String raw, String id) {
        String normalized = raw == null ? "AMOUNT" : raw.trim().toUpperCase(Locale.ROOT);
        if (normalized.equals("AMOUNT") || normalized.equals("VALUE")) return normalized;
        this.plugin.getLogger().warning("count_mode invalido na missao '" + id + "': " + raw + ". Usando AMOUNT.");
        return "AMOUNT";
    }

    /**
     * Entries are MATERIAL or MATERIAL:amount, such as 'IRON_INGOT:32'. A missing amount means 1,
     * zero or negative becomes 1, and parts after a second colon are ignored. An unknown or air
     * material, or a non-numeric amount, drops that entry with a warning.
     */
    private List<Mission.RequiredItem> parseRequiredItems(String missionId, List<String> rawItems) {
        List<Mission.RequiredItem> items = new ArrayList<>();
        for (String raw : rawItems) {
            if (raw == null || raw.isBlank()) continue;
            String[] split = raw.split(":");
            Material material = split.length == 0 ? null : Material.matchMaterial(split[0]);
            if (material == null || material.isAir()) {
                this.plugin.getLogger().warning("Item requerido invalido na missao '" + missionId + "': " + raw);
                continue;
            }
            int amount = 1;
            if (split.length > 1) {
                try {
                    amount = Integer.parseInt(split[1]);
                } catch (NumberFormatException exception) {
                    this.plugin.getLogger().warning("Quantidade requerida invalida na missao '" + missionId + "': " + raw);
                    continue;
                }
            }
            items.add(new Mission.RequiredItem(material, Math.max(1, amount)));
        }
        return List.copyOf(items);
    }

    /**
     * Sums matching stacks across the storage slots for each entry on its own, and fails at the
     * first material short of its amount.
     */
    private boolean hasRequiredItems(Player player, List<Mission.RequiredItem> requiredItems) {
        for (Mission.RequiredItem required : requiredItems) {
            int found = 0;
            for (ItemStack item : player.getInventory().getStorageContents()) {
                if (item != null && item.getType() == required.material()) found += item.getAmount();
            }
            if (found < required.amount()) return false;
        }
        return true;
    }

    /**
     * Takes items slot by slot until each requirement is met. For example, needing 10 with stacks
     * of 6 and 8 empties the first and leaves 4 in the second. The edited array is written back
     * with setStorageContents. deliver calls hasRequiredItems first.
     */
    private void removeRequiredItems(Player player, List<Mission.RequiredItem> requiredItems) {
        for (Mission.RequiredItem required : requiredItems) {
            int remaining = required.amount();
            ItemStack[] contents = player.getInventory().getStorageContents();
            for (int i = 0; i < contents.length && remaining > 0; i++) {
                ItemStack item = contents[i];
                if (item == null || item.getType() != required.material()) continue;
                int remove = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - remove);
                remaining -= remove;
                if (item.getAmount() <= 0) contents[i] = null;
            }
            player.getInventory().setStorageContents(contents);
        }
    }

    /**
     * Fills {player}, {player_uuid}, {island}, {owner} and {level}. Only the island name goes
     * through commandArgument.
     */
    private String apply(Player player, Island island, String command) {
        return command.replace("{player}", player.getName()).replace("{player_uuid}", player.getUniqueId().toString())
                .replace("{island}", this.commandArgument(island.getName())).replace("{owner}", island.getOwnerName())
                .replace("{level}", String.valueOf(island.getLevel()));
    }

    /**
     * Collapses each run of whitespace or control characters into one underscore so the value
     * stays a single token, e.g. 'Minha  Ilha' gives 'Minha_Ilha'.
     */
    private String commandArgument(String value) {
        if (value == null) return "";
        return value.replaceAll("[\\s\\p{Cntrl}]+", "_");
    }

    private void validateRewardItems(Mission mission) {
        this.parseRewardItems(mission);
    }

    /**
     * Reads the same MATERIAL:amount format as required items but splits the amount into stacks of
     * at most the material's max stack size. For example, 'DIAMOND:130' with a maximum of 64 gives
     * 64, 64 and 2. It runs at load for warnings and again at each completion to build the items.
     */
    private List<ItemStack> parseRewardItems(Mission mission) {
        List<ItemStack> items = new ArrayList<>();
        for (String item : mission.reward().items()) {
            String[] split = item.split(":");
            if (split.length == 0 || split[0].isBlank()) {
                this.plugin.getLogger().warning("Reward de missao mal formatado em '" + mission.id() + "': " + item);
                continue;
            }
            Material material = Material.matchMaterial(split[0]);
            if (material == null || material.isAir()) {
                this.plugin.getLogger().warning("Material invalido no reward da missao '" + mission.id() + "': " + split[0]);
                continue;
            }
            int amount = 1;
            if (split.length > 1) {
                try {
                    amount = Integer.parseInt(split[1]);
                } catch (NumberFormatException exception) {
                    this.plugin.getLogger().warning("Quantidade invalida no reward da missao '" + mission.id() + "': " + item);
                    continue;
                }
            }
            int remaining = Math.max(1, amount);
            while (remaining > 0) {
                int stackAmount = Math.min(material.getMaxStackSize(), remaining);
                items.add(new ItemStack(material, stackAmount));
                remaining -= stackAmount;
            }
        }
        return items;
    }

    /**
     * Per-mission snapshot taken by captureMissionState and applied by restoreMissionState.
     */
    private record MissionState(long progress, boolean completed, Set<String> positions) {}
}
