/*
 * Checks the plugin's YAML settings (the main config, several module files, every menu file and
 * the mission folders) and reports each problem as a logger warning. Nothing here changes a
 * setting or returns a result. validateAll runs each group check once, in a fixed order. Each
 * group reads its file through the plugin and goes through shared helpers for materials,
 * particles, sounds, slots and keys. Those helpers end in warn, which formats every message the
 * same way. The only long-lived state is the plugin reference. Sets for duplicate checks are
 * created per call, and one ID set spans all mission files.
 */
package br.com.bravotia.p_ilhas.config;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.mission.MissionTarget;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.pet.PetSkillType;
import br.com.bravotia.p_ilhas.season.SeasonActionType;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemFlag;

public class ConfigValidationService {

    /**
     * Labels passed as the file argument of warn for the module checks. Messages name these
     * config.yml module paths, not the separate file actually read. For example, a bad biome read
     * from biomes.yml is reported under config.yml/modules.biomes.
     */
    private static final String BIOMES_CONFIG = "config.yml/modules.biomes";
    private static final String BORDERS_CONFIG = "config.yml/modules.borders";
    private static final String SCHEMATICS_CONFIG = "config.yml/modules.schematics";
    private static final String UPGRADES_CONFIG = "config.yml/modules.upgrades";
    private static final String BANK_CONFIG = "config.yml/modules.bank";
    private static final String REPUTATION_CONFIG = "config.yml/modules.reputation";
    private static final String NEIGHBORS_CONFIG = "config.yml/modules.neighbors";
    private static final String MISSIONS_CONFIG = "config.yml/modules.missions";

    /**
     * The only state kept. It supplies the main config, the ConfigService file cache, the data
     * folder, the mission service and the logger that every check uses.
     */
    private final P_Ilhas plugin;

    public ConfigValidationService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Each check only logs and returns nothing, so problems reach the admin through the log alone.
     * validateGeneral also reads upgrades.yml (through maximumConfiguredBorder) before
     * validateUpgrades looks at that file on its own.
     */
    public void validateAll() {
        validateGeneral();
        validateSounds();
        validatePets();
        validateMenus();
        validateBiomes();
        validateBorders();
        validateSchematics();
        validateDimensions();
        validateUpgrades();
        validateBank();
        validateMissions();
        validateReputation();
        validateNeighbors();
        validateSeasons();
    }


    /**
     * Each child of sounds is checked as its own section. A child whose value is not a section
     * yields null, which validateSound skips. creation.welcome is checked separately because it
     * sits outside the sounds block.
     */
    private void validateSounds() {
        ConfigurationSection sounds = plugin.getConfig().getConfigurationSection("sounds");
        if (sounds != null) {
            for (String key : sounds.getKeys(false)) {
                validateSound("config.yml", "sounds." + key, sounds.getConfigurationSection(key));
            }
        }
        validateSound("config.yml", "creation.welcome", plugin.getConfig().getConfigurationSection("creation.welcome"));
    }

    private void validateSeasons() {
        YamlConfiguration config = plugin.getConfigService().get("seasons.yml");
        // Defaults are used when a key is missing, so an absent duration (30) or ranking limit
        // (10) passes. Only explicit values of 0 days or fewer than 3 places are reported.
        if (config.getLong("season.duration_days", 30L) < 1L) warn("seasons.yml", "season.duration_days", "duracao deve ser maior que zero");
        if (config.getInt("season.ranking.limit", 10) < 3) warn("seasons.yml", "season.ranking.limit", "o ranking deve permitir pelo menos tres colocacoes");
        double interval = config.getDouble("season.points.minimum_action_interval_millis", 150.0D);
        // The isFinite test is what catches NaN. Both NaN < 0 and NaN > 5000 are false, so a NaN
        // interval would pass the range test alone; infinity is also rejected.
        if (!Double.isFinite(interval) || interval < 0.0D || interval > 5000.0D) {
            warn("seasons.yml", "season.points.minimum_action_interval_millis", "use um valor entre 0 e 5000");
        }

        ConfigurationSection events = config.getConfigurationSection("global_events.definitions");
        if (events != null) {
            for (String id : events.getKeys(false)) {
                String path = "global_events.definitions." + id;
                validateMaterial("seasons.yml", path + ".icon", config.getString(path + ".icon", "BEACON"));
                long duration = config.getLong(path + ".duration_minutes", 0L);
                // The missing-key default is 0, so every event must set duration_minutes
                // explicitly. The upper bound of 43200 minutes equals 30 days.
                if (duration < 1L || duration > 43200L) warn("seasons.yml", path + ".duration_minutes", "use uma duracao entre 1 e 43200 minutos");
                String type = config.getString(path + ".type", "ALL");
                // parse is given null as its fallback, so a null result means the type string
                // matched no SeasonActionType. The default ALL is used when the key is absent.
                if (SeasonActionType.parse(type, null) == null) warn("seasons.yml", path + ".type", "tipo de acao sazonal invalido: " + type);
                double multiplier = config.getDouble(path + ".point_multiplier", 1.0D);
                if (!Double.isFinite(multiplier) || multiplier < 0.0D || multiplier > 100.0D) warn("seasons.yml", path + ".point_multiplier", "use um multiplicador entre 0 e 100");
            }
        }
        ConfigurationSection invasions = config.getConfigurationSection("invasions.definitions");
        if (invasions != null) {
            for (String id : invasions.getKeys(false)) {
                String path = "invasions.definitions." + id;
                validateMaterial("seasons.yml", path + ".icon", config.getString(path + ".icon", "ZOMBIE_HEAD"));
                ConfigurationSection waves = config.getConfigurationSection(path + ".waves");
                // An invasion with no waves is reported once, and continue skips its mob checks,
                // since there is nothing to iterate.
                if (waves == null || waves.getKeys(false).isEmpty()) { warn("seasons.yml", path + ".waves", "adicione pelo menos uma onda"); continue; }
                for (String wave : waves.getKeys(false)) {
                    // Each wave's mobs are read as a list of raw maps, so type, amount and the
                    // multipliers arrive as untyped objects. They are converted here and in the
                    // helpers below.
                    List<Map<?, ?>> mobs = waves.getMapList(wave + ".mobs");
                    if (mobs.isEmpty()) warn("seasons.yml", path + ".waves." + wave + ".mobs", "adicione pelo menos uma criatura");
                    for (Map<?, ?> mob : mobs) {
                        // String.valueOf turns a missing type into the text null. That becomes
                        // NULL after upper-casing and is reported as an invalid entity rather than
                        // throwing.
                        String type = String.valueOf(mob.get("type"));
                        // The name must match an EntityType constant and the type must be alive.
                        // For example, ZOMBIE passes, while ARMOR_STAND is valid but not alive and
                        // gets the non-living warning.
                        try { EntityType entity = EntityType.valueOf(type.toUpperCase(Locale.ROOT)); if (!entity.isAlive()) warn("seasons.yml", path + ".waves." + wave, "entidade nao viva: " + type); }
                        catch (IllegalArgumentException exception) { warn("seasons.yml", path + ".waves." + wave, "entidade invalida: " + type); }
                        // The fallback of -1 makes a missing or non-numeric amount fail the 1 to
                        // 200 range check instead of being silently accepted.
                        int amount = parseIntValue(mob.get("amount"), -1);
                        if (amount < 1 || amount > 200) warn("seasons.yml", path + ".waves." + wave, "amount deve ficar entre 1 e 200");
                        // Absent multipliers are reported too. A null value becomes the text null,
                        // Double.parseDouble throws, and the not-numeric warning is logged.
                        validateFiniteRange("seasons.yml", path + ".waves." + wave, "health_multiplier", mob.get("health_multiplier"), 0.1D, 100.0D);
                        validateFiniteRange("seasons.yml", path + ".waves." + wave, "damage_multiplier", mob.get("damage_multiplier"), 0.0D, 100.0D);
                    }
                }
            }
        }
    }

    /**
     * Numbers are cut down with intValue, so 2.9 becomes 2. Anything else is parsed from its text
     * form, and null or a non-integer string returns the fallback.
     */
    private int parseIntValue(Object value, int fallback) {
        try { return value instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(value)); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Accepts a Number or a numeric string. An unparsable value gets the not-numeric warning and
     * stops there. A parsed value must be finite and within the inclusive bounds, so 0.1 passes a
     * 0.1 to 100 range and 0.09 does not.
     */
    private void validateFiniteRange(String file, String path, String key, Object value, double minimum, double maximum) {
        double number;
        try { number = value instanceof Number configured ? configured.doubleValue() : Double.parseDouble(String.valueOf(value)); }
        catch (RuntimeException ignored) { warn(file, path, key + " deve ser numerico"); return; }
        if (!Double.isFinite(number) || number < minimum || number > maximum) warn(file, path, key + " deve ficar entre " + minimum + " e " + maximum);
    }

    private void validateGeneral() {
        // The flag is only reported when set to true. This class does not change it; the message
        // tells the admin it has no effect.
        if (plugin.getConfig().getBoolean("members.allow_multiple_islands", false)) {
            warn("config.yml", "members.allow_multiple_islands",
                    "multiplas ilhas por jogador nao sao suportadas; a opcao sera ignorada");
        }
        int size = plugin.getConfig().getInt("island.default_border_size", 50);
        if (size < 1) {
            warn("config.yml", "island.default_border_size", "tamanho deve ser maior que zero");
        }
        // The largest border any island can reach: the default size or a higher BORDER_SIZE
        // upgrade value.
        int configuredMaxBorder = maximumConfiguredBorder(size);
        int grid = plugin.getConfig().getInt("island.grid_distance", 1000);
        // The sum is done in long so a border near Integer.MAX_VALUE cannot overflow. The grid
        // must be at least 128, or the largest border plus 16, whichever is greater. A 200-block
        // border needs 216; a 50-block border still needs 128.
        if (grid < Math.max(128L, configuredMaxBorder + 16L)) {
            warn("config.yml", "island.grid_distance", "distancia menor que a maior borda configurada; o runtime usara uma distancia segura automaticamente");
        }
    }

    private void validatePets() {
        YamlConfiguration config = plugin.getConfigService().get("pets.yml");
        // Every animation multiplier shares the 0.25 to 4.0 bounds. A missing key reads as 1.0 and
        // passes.
        for (String key : List.of(
                "global_speed_multiplier",
                "movement_speed_multiplier",
                "bobbing_speed_multiplier",
                "particle_speed_multiplier",
                "display_transition_speed_multiplier"
        )) {
            String path = "pet.animations." + key;
            double value = config.getDouble(path, 1.0D);
            if (!Double.isFinite(value) || value < 0.25D || value > 4.0D) {
                warn("pets.yml", path, "use um valor entre 0.25 e 4.0");
            }
        }
        double viewRange = config.getDouble("pet.visual.particle_view_range", 48.0D);
        if (!Double.isFinite(viewRange) || viewRange < 8.0D || viewRange > 256.0D) {
            warn("pets.yml", "pet.visual.particle_view_range", "use um valor entre 8.0 e 256.0");
        }
        // The texture length limit is an int checked against 256 to 65535. The missing-key default
        // of 8192 lies inside that range.
        int maxTextureLength = config.getInt("pet.visual.customization.max_texture_length", 8192);
        if (maxTextureLength < 256 || maxTextureLength > 65_535) {
            warn("pets.yml", "pet.visual.customization.max_texture_length", "use um valor entre 256 e 65535");
        }
        // Entries are trimmed and upper-cased before the duplicate test, so zombie and " ZOMBIE "
        // count as the same mob. Only the first copy goes on to the compatibility check; a null
        // entry normalizes to the empty string.
        Set<String> seenMobs = new HashSet<>();
        for (String raw : config.getStringList("pet.visual.customization.allowed_mobs")) {
            String normalized = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
            if (!seenMobs.add(normalized)) {
                warn("pets.yml", "pet.visual.customization.allowed_mobs", "mob duplicado: " + raw);
            } else {
                validatePetMob("pet.visual.customization.allowed_mobs", raw);
            }
        }
        validatePetEvolution(config);
    }

    private void validatePetEvolution(YamlConfiguration config) {
        // Skill points are granted every N levels. N and the points per grant must both be at
        // least 1, while minimum_care is a 0 to 100 value.
        int everyLevels = config.getInt("pet.evolution.skill_points.every_levels", 2);
        int points = config.getInt("pet.evolution.skill_points.points", 1);
        if (everyLevels < 1) warn("pets.yml", "pet.evolution.skill_points.every_levels", "valor deve ser maior que zero");
        if (points < 1) warn("pets.yml", "pet.evolution.skill_points.points", "valor deve ser maior que zero");
        int minimumCare = config.getInt("pet.evolution.expeditions.minimum_care", 0);
        if (minimumCare < 0 || minimumCare > 100) warn("pets.yml", "pet.evolution.expeditions.minimum_care", "use um valor entre 0 e 100");
        // The loop covers every PetSkillType constant, not the keys in the file. A skill missing
        // from pets.yml is still checked, and its defaults (icon BOOK, max level 5, base cost 1,
        // growth 0, bonus 0) all pass.
        for (PetSkillType skill : PetSkillType.values()) {
            String path = "pet.evolution.skills." + skill.id();
            validateMaterial("pets.yml", path + ".icon", config.getString(path + ".icon", "BOOK"));
            int maxLevel = config.getInt(path + ".max_level", 5);
            if (maxLevel < 1 || maxLevel > 100)
                warn("pets.yml", path + ".max_level", "use um valor entre 1 e 100");
            if (config.getInt(path + ".base_cost", 1) < 1)
                warn("pets.yml", path + ".base_cost", "custo deve ser maior que zero");
            if (config.getInt(path + ".cost_growth", 0) < 0)
                warn("pets.yml", path + ".cost_growth", "crescimento nao pode ser negativo");
            double bonus = config.getDouble(path + ".bonus_per_level", 0.0D);
            // bonus_per_level is held to a fraction between 0 and 1.
            if (!Double.isFinite(bonus) || bonus < 0.0D || bonus > 1.0D)
                warn("pets.yml", path + ".bonus_per_level", "use um valor finito entre 0 e 1");
        }
        ConfigurationSection expeditions = config.getConfigurationSection("pet.evolution.expeditions.entries");
        if (expeditions != null) {
            for (String id : expeditions.getKeys(false)) {
                String path = "pet.evolution.expeditions.entries." + id;
                // The section key itself serves as the expedition ID and must match the lowercase
                // ID pattern.
                validatePetId(path, id);
                validateMaterial("pets.yml", path + ".icon", config.getString(path + ".icon", "COMPASS"));
                if (config.getInt(path + ".minimum_level", 1) < 1)
                    warn("pets.yml", path + ".minimum_level", "nivel minimo deve ser maior que zero");
                // duration_seconds defaults to 0, so an expedition without it is always reported.
                if (config.getLong(path + ".duration_seconds", 0L) < 1L)
                    warn("pets.yml", path + ".duration_seconds", "duracao deve ser maior que zero");
                if (config.getLong(path + ".rewards.pet_xp", 0L) < 0L)
                    warn("pets.yml", path + ".rewards.pet_xp", "XP nao pode ser negativo");
                double chance = config.getDouble(path + ".rewards.unlock_chance", 0.0D);
                if (!Double.isFinite(chance) || chance < 0.0D || chance > 100.0D)
                    warn("pets.yml", path + ".rewards.unlock_chance", "chance deve ficar entre 0 e 100");
                // unlock_rolls may be 0, unlike most counts here. The chance is a percentage from
                // 0 to 100.
                int rolls = config.getInt(path + ".rewards.unlock_rolls", 1);
                if (rolls < 0 || rolls > 100)
                    warn("pets.yml", path + ".rewards.unlock_rolls", "tentativas devem ficar entre 0 e 100");
                for (String command : config.getStringList(path + ".rewards.commands")) {
                    // Each reward command must be non-blank and free of control characters. A
                    // command with an embedded newline or tab is reported.
                    if (command == null || command.isBlank() || command.chars().anyMatch(Character::isISOControl))
                        warn("pets.yml", path + ".rewards.commands", "comando vazio ou com caractere de controle");
                }
            }
        }
        ConfigurationSection cosmetics = config.getConfigurationSection("pet.evolution.cosmetics.entries");
        // The known-ID set is built before the loop so the default_unlocked list can be checked
        // against every cosmetic key. When the section is absent the set is empty, and every
        // listed default is reported as missing.
        Set<String> cosmeticIds = cosmetics == null ? Set.of() : new HashSet<>(cosmetics.getKeys(false));
        if (cosmetics != null) {
            for (String id : cosmetics.getKeys(false)) {
                String path = "pet.evolution.cosmetics.entries." + id;
                validatePetId(path, id);
                validateMaterial("pets.yml", path + ".icon", config.getString(path + ".icon", "NETHER_STAR"));
                // NONE is the default and is skipped by validateParticle, so cosmetics without
                // particles pass.
                validateParticle("pets.yml", path + ".particle", config.getString(path + ".particle", "NONE"));
                int particleCount = config.getInt(path + ".particle_count", 0);
                if (particleCount < 0 || particleCount > 100)
                    warn("pets.yml", path + ".particle_count", "use uma quantidade entre 0 e 100");
                // particle_interval_ticks defaults to 1. Only explicit values below 1 are
                // reported.
                if (config.getLong(path + ".particle_interval_ticks", 1L) < 1L)
                    warn("pets.yml", path + ".particle_interval_ticks", "intervalo deve ser maior que zero");
                validateUnlockDefinition(config, path);
            }
        }
        validateDefaultIds(config, "pet.evolution.cosmetics.default_unlocked", cosmeticIds);
        ConfigurationSection appearances = config.getConfigurationSection("pet.evolution.collection.appearances");
        Set<String> appearanceIds = appearances == null ? Set.of() : new HashSet<>(appearances.getKeys(false));
        if (appearances != null) {
            for (String id : appearances.getKeys(false)) {
                String path = "pet.evolution.collection.appearances." + id;
                validatePetId(path, id);
                validateMaterial("pets.yml", path + ".icon", config.getString(path + ".icon", "ARMOR_STAND"));
                // The type is parsed with a null fallback. Unknown values and DEFAULT are
                // rejected, MOB goes to the mob check, and every other parsed type takes the SKULL
                // branch.
                PetVisualType type = PetVisualType.parse(config.getString(path + ".type", "MOB"), null);
                if (type == null || type == PetVisualType.DEFAULT) {
                    warn("pets.yml", path + ".type", "use MOB ou SKULL");
                } else if (type == PetVisualType.MOB) {
                    validatePetMob(path + ".mob_type", config.getString(path + ".mob_type", ""));
                } else {
                    String source = config.getString(path + ".skull_source", "").trim();
                    String player = config.getString(path + ".skull_player", "").trim();
                    // A SKULL look needs at least one source. A player name, when given, must be 3
                    // to 16 letters, digits or underscores; a blank skull_player is not checked
                    // further.
                    if (source.isBlank() && player.isBlank())
                        warn("pets.yml", path, "aparencia SKULL precisa de skull_source ou skull_player");
                    if (!player.isBlank() && !player.matches("[A-Za-z0-9_]{3,16}"))
                        warn("pets.yml", path + ".skull_player", "nome de jogador invalido");
                }
                validateUnlockDefinition(config, path);
            }
        }
        validateDefaultIds(config, "pet.evolution.collection.default_unlocked", appearanceIds);
    }

    /**
     * Shared by cosmetics and appearances. unlock_level defaults to 1, and expedition_weight
     * defaults to 0, which is allowed. Only a negative or non-finite weight is reported.
     */
    private void validateUnlockDefinition(YamlConfiguration config, String path) {
        if (config.getInt(path + ".unlock_level", 1) < 1)
            warn("pets.yml", path + ".unlock_level", "nivel deve ser maior que zero");
        double weight = config.getDouble(path + ".expedition_weight", 0.0D);
        if (!Double.isFinite(weight) || weight < 0.0D)
            warn("pets.yml", path + ".expedition_weight", "peso deve ser finito e nao negativo");
    }

    /**
     * Each entry is trimmed and lower-cased before lookup. A blank or unknown entry is reported as
     * missing and not recorded, so a later copy of it is reported as missing again rather than as
     * a duplicate. Known entries are reported on their second appearance.
     */
    private void validateDefaultIds(YamlConfiguration config, String path, Set<String> known) {
        Set<String> seen = new HashSet<>();
        for (String raw : config.getStringList(path)) {
            String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (normalized.isBlank() || !known.contains(normalized))
                warn("pets.yml", path, "ID inexistente: " + raw);
            else if (!seen.add(normalized)) warn("pets.yml", path, "ID duplicado: " + raw);
        }
    }

    /**
     * A null ID also fails. Upper-case letters, spaces and dots are rejected by the pattern.
     */
    private void validatePetId(String path, String id) {
        if (id == null || !id.matches("[a-z0-9_-]+"))
            warn("pets.yml", path, "ID deve usar apenas letras minusculas, numeros, _ ou -");
    }

    /**
     * Blank values and NONE mean no particle and are accepted. Otherwise the trimmed, upper-cased
     * name must match a Particle constant.
     */
    private void validateParticle(String file, String path, String raw) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("NONE")) return;
        try { Particle.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { warn(file, path, "particula invalida: " + raw); }
    }

    /**
     * A pet type must be alive, spawnable and have an entity class that is a Mob subtype. A null
     * or blank name becomes the empty string, valueOf throws, and the invalid-EntityType warning
     * is logged.
     */
    private void validatePetMob(String path, String raw) {
        try {
            EntityType type = EntityType.valueOf(
                    raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT));
            Class<? extends Entity> entityClass = type.getEntityClass();
            if (!type.isAlive() || !type.isSpawnable() || entityClass == null
                    || !Mob.class.isAssignableFrom(entityClass))
                warn("pets.yml", path, "tipo nao compativel com pet: " + raw);
        } catch (IllegalArgumentException ignored) {
            warn("pets.yml", path, "EntityType invalido: " + raw);
        }
    }

    /**
     * Starts from the default border, raised to at least 1. It scans only upgrades whose type is
     * BORDER_SIZE (any case), and each level value is also raised to at least 1. With a default of
     * 50 and levels of 75 and 150, the result is 150.
     */
    private int maximumConfiguredBorder(int fallbackMaximum) {
        int maximum = Math.max(1, fallbackMaximum);
        YamlConfiguration upgrades = plugin.getConfigService().get("upgrades.yml");
        ConfigurationSection upgradeSection = upgrades.getConfigurationSection("upgrades");
        if (upgradeSection == null) return maximum;
        for (String upgradeId : upgradeSection.getKeys(false)) {
            String path = "upgrades." + upgradeId;
            if (!"BORDER_SIZE"
                    .equalsIgnoreCase(upgrades.getString(path + ".type", ""))) continue;
            ConfigurationSection levels = upgrades.getConfigurationSection(path + ".levels");
            if (levels == null) continue;
            for (String levelId : levels.getKeys(false)) {
                maximum = Math.max(
                        maximum, Math.max(1, levels.getInt(levelId + ".value", 1)));
            }
        }
        return maximum;
    }

    private void validateMenus() {
        File folder = new File(plugin.getDataFolder(), "menus");
        // listFiles returns null when the menus folder is missing or not a directory, so the check
        // ends quietly. The .yml suffix test is case-sensitive.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            YamlConfiguration menu = YamlConfiguration.loadConfiguration(file);
            // The slot checks below use the normalized size, while the warning judges the original
            // value. A size of 40 is reported and slots are checked against 36.
            int originalSize = menu.getInt("size", 54);
            int size = normalizeSize(originalSize);
            if (originalSize < 9 || originalSize > 54 || originalSize % 9 != 0) warn(file.getName(), "size", "tamanho invalido; use 9, 18, 27, 36, 45 ou 54");
            validateSound(file.getName(), "open_sound", menu.getConfigurationSection("open_sound"));
            // items and templates go through the same checks, each under its own path prefix in
            // messages.
            validateMenuItems(file.getName(), "items", menu.getConfigurationSection("items"), size);
            validateMenuItems(file.getName(), "templates", menu.getConfigurationSection("templates"), size);
            validateDynamicMenu(file.getName(), menu.getConfigurationSection("dynamic"), size);
        }
    }

    private void validateMenuItems(String file, String sectionName, ConfigurationSection section, int size) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String path = sectionName + "." + key;
            ConfigurationSection item = section.getConfigurationSection(key);
            if (item == null) continue;
            validateMaterial(file, path + ".material", item.getString("material", null));
            int amount = item.getInt("amount", 1);
            // The stack amount must be 1 to 64 and defaults to 1 when absent.
            if (amount < 1 || amount > 64) warn(file, path + ".amount", "quantidade deve ficar entre 1 e 64");
            for (String flag : item.getStringList("item_flags")) {
                try { ItemFlag.valueOf(flag.trim().toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException exception) { warn(file, path + ".item_flags", "ItemFlag invalida: " + flag); }
            }
            ConfigurationSection enchantments = item.getConfigurationSection("enchantments");
            if (enchantments != null) {
                for (String rawKey : enchantments.getKeys(false)) {
                    // A bare enchantment name is lower-cased and given the minecraft namespace, so
                    // SHARPNESS becomes minecraft:sharpness. A name that already has a colon is
                    // passed on as written, and parseKey lower-cases it.
                    String keyValue = rawKey.contains(":") ? rawKey : "minecraft:" + rawKey.toLowerCase(Locale.ROOT);
                    NamespacedKey enchantmentKey = parseKey(keyValue);
                    // The enchantment registry returns null for an unknown key. A key that cannot
                    // be parsed is reported with the same message.
                    if (enchantmentKey == null || RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(enchantmentKey) == null) warn(file, path + ".enchantments." + rawKey, "encantamento invalido");
                    if (enchantments.getInt(rawKey, 1) < 1) warn(file, path + ".enchantments." + rawKey, "nivel deve ser maior que zero");
                }
            }
            // readSlots expands single slots, lists and ranges. Each resulting slot outside 0 to
            // size-1 gets its own warning, so a range running past the end warns once per slot
            // beyond it.
            for (int slot : readSlots(item)) {
                if (slot < 0 || slot >= size) warn(file, path + ".slot", "slot fora do tamanho do menu: " + slot + " (size=" + size + ")");
            }
            for (String action : item.getStringList("actions")) validateAction(file, path + ".actions", action);
        }
    }

    /**
     * Content slots are checked for range and for duplicates separately, so one slot can raise
     * both warnings. An empty list is reported because no dynamic items would have a place.
     */
    private void validateDynamicMenu(String file, ConfigurationSection dynamic, int size) {
        if (dynamic == null) return;
        List<Integer> slots = dynamic.getIntegerList("content_slots");
        if (slots.isEmpty()) warn(file, "dynamic.content_slots", "lista vazia; nenhum item dinamico sera exibido");
        Set<Integer> seen = new HashSet<>();
        for (int slot : slots) {
            if (slot < 0 || slot >= size) warn(file, "dynamic.content_slots", "slot fora do tamanho do menu: " + slot + " (size=" + size + ")");
            if (!seen.add(slot)) warn(file, "dynamic.content_slots", "slot duplicado: " + slot);
        }
        // Each navigation slot is checked only when its key is present. Without the contains test,
        // an absent key would read as -1 and be reported as out of range.
        for (String key : List.of("previous_slot", "next_slot", "empty_slot")) {
            if (!dynamic.contains(key)) continue;
            int slot = dynamic.getInt(key, -1);
            if (slot < 0 || slot >= size) warn(file, "dynamic." + key, "slot fora do tamanho do menu: " + slot + " (size=" + size + ")");
        }
    }

    private void validateSound(String file, String path, ConfigurationSection section) {
        // sound_enabled takes priority, with enabled as its fallback and false as the last
        // default. Missing or disabled sound sections are skipped entirely.
        if (section == null || !section.getBoolean("sound_enabled", section.getBoolean("enabled", false))) return;
        String sound = section.getString("sound", "");
        // The name is upper-cased before lookup. An empty name, the default when sound is absent,
        // fails and is reported.
        try { Sound.valueOf(sound.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException exception) { warn(file, path + ".sound", "som invalido: " + sound); }
        double volume = section.getDouble("volume", 1.0D);
        double pitch = section.getDouble("pitch", 1.0D);
        // Volume has no upper bound here, only finite and non-negative. Pitch must lie between 0
        // and 2 inclusive.
        if (!Double.isFinite(volume) || volume < 0) warn(file, path + ".volume", "volume invalido");
        if (!Double.isFinite(pitch) || pitch < 0 || pitch > 2) warn(file, path + ".pitch", "pitch deve ficar entre 0 e 2");
    }

    private void validateBiomes() {
        YamlConfiguration config = plugin.getConfigService().get("biomes.yml");
        ConfigurationSection section = config.getConfigurationSection("biomes");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String path = "biomes." + key;
            validateMaterial(BIOMES_CONFIG, path + ".material", config.getString(path + ".material", null));
            String biome = config.getString(path + ".biome", "");
            // Bukkit's NamespacedKey.fromString puts a bare name in the minecraft namespace, so
            // plains and minecraft:plains resolve to the same biome. An empty or unparsable value
            // reaches the same warning as an unregistered biome.
            NamespacedKey keyValue = parseKey(biome);
            if (keyValue == null || RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).get(keyValue) == null) warn(BIOMES_CONFIG, path + ".biome", "bioma invalido: " + biome);
            double cost = config.getDouble(path + ".cost", 0D);
            // The message states how the runtime treats the value. This check only reports it and
            // does not change it.
            if (!Double.isFinite(cost) || cost < 0) warn(BIOMES_CONFIG, path + ".cost", "custo invalido; sera tratado como 0");
        }
    }

    private void validateBorders() {
        YamlConfiguration config = plugin.getConfigService().get("borders.yml");
        ConfigurationSection section = config.getConfigurationSection("borders");
        if (section == null) return;
        // Only the icon of each border entry is checked here. A missing icon is skipped by
        // validateMaterial.
        for (String key : section.getKeys(false)) validateMaterial(BORDERS_CONFIG, "borders." + key + ".icon", config.getString("borders." + key + ".icon", null));
    }

    private void validateSchematics() {
        YamlConfiguration config = plugin.getConfigService().get("schematics.yml");
        ConfigurationSection section = config.getConfigurationSection("islands");
        if (section == null) return;
        File folder = new File(plugin.getDataFolder(), "schematics/islands");
        for (String key : section.getKeys(false)) {
            String path = "islands." + key;
            validateMaterial(SCHEMATICS_CONFIG, path + ".icon", config.getString(path + ".icon", null));
            // The schematic file defaults to the entry key plus .schem and is looked up under
            // schematics/islands in the data folder.
            String file = config.getString(path + ".schematic", key + ".schem");
            if (file == null || file.isBlank()) warn(SCHEMATICS_CONFIG, path + ".schematic", "arquivo vazio");
            else if (!new File(folder, file).exists() && !config.getBoolean("fallback.enabled", true)) warn(SCHEMATICS_CONFIG, path + ".schematic", "arquivo nao encontrado e fallback desativado: " + file);
        }
    }

    private void validateDimensions() {
        for (String dimension : List.of("overworld", "nether", "end")) {
            String environmentPath = "dimensions." + dimension + ".environment";
            String environmentName = plugin.getConfig().getString(environmentPath, "");
            // A dimension with a blank or absent environment is skipped, including its unlock_cost
            // check.
            if (environmentName.isBlank()) continue;
            try { World.Environment.valueOf(environmentName.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException exception) { warn("config.yml", environmentPath, "ambiente invalido: " + environmentName); }
            double cost = plugin.getConfig().getDouble("dimensions." + dimension + ".unlock_cost", 0D);
            if (!Double.isFinite(cost) || cost < 0) warn("config.yml", "dimensions." + dimension + ".unlock_cost", "custo invalido; sera tratado como 0");
        }
    }

    private void validateUpgrades() {
        YamlConfiguration config = plugin.getConfigService().get("upgrades.yml");
        ConfigurationSection section = config.getConfigurationSection("upgrades");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection levels = config.getConfigurationSection("upgrades." + key + ".levels");
            if (levels == null) continue;
            // Each level's price must be finite and non-negative, and each listed requirement must
            // match a known requirement format.
            for (String level : levels.getKeys(false)) {
                String path = "upgrades." + key + ".levels." + level;
                double price = config.getDouble(path + ".price", 0D);
                if (!Double.isFinite(price) || price < 0) warn(UPGRADES_CONFIG, path + ".price", "preco invalido: " + price);
                for (String requirement : config.getStringList(path + ".requirements")) {
                    if (!validUpgradeRequirement(requirement)) warn(UPGRADES_CONFIG, path + ".requirements", "requisito invalido: " + requirement);
                }
            }
        }
    }

    /**
     * Blank requirements count as valid. The accepted forms are island_level:N with N of 0 or
     * more, mission:ID with a non-blank ID, and upgrade:ID:L with L of 1 or more. upgrade:farm:2
     * passes and upgrade:farm:0 fails.
     */
    private boolean validUpgradeRequirement(String value) {
        if (value == null || value.isBlank()) return true;
        String[] parts = value.split(":");
        try {
            return switch (parts[0].toLowerCase(Locale.ROOT)) {
                case "island_level" -> parts.length >= 2 && Integer.parseInt(parts[1]) >= 0;
                case "mission" -> parts.length >= 2 && !parts[1].isBlank();
                case "upgrade" -> parts.length >= 3 && !parts[1].isBlank() && Integer.parseInt(parts[2]) >= 1;
                default -> false;
            };
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            return false;
        }
    }

    private void validateBank() {
        YamlConfiguration config = plugin.getConfigService().get("bank.yml");
        // Every listed bank value must be finite and non-negative. A missing key reads as 0 and
        // passes.
        for (String path : List.of("bank.limits.default_limit", "bank.yield.daily_percent", "bank.yield.require_min_balance", "bank.yield.max_yield_per_cycle", "bank.taxes.tax_on_yield_percent", "bank.taxes.tax_on_withdraw_percent", "bank.taxes.fixed_withdraw_fee")) {
            double value = config.getDouble(path, 0D);
            if (!Double.isFinite(value) || value < 0) warn(BANK_CONFIG, path, "valor invalido: " + value);
        }
    }

    private void validateReputation() {
        YamlConfiguration config = plugin.getConfigService().get("reputation.yml");
        long cooldown = config.getLong("reputation.change_cooldown_seconds", 86_400L);
        int minimumPlaytime = config.getInt("reputation.minimum_playtime_minutes", 0);
        // Negative values are only reported; the message states how the runtime treats them.
        if (cooldown < 0) warn(REPUTATION_CONFIG, "reputation.change_cooldown_seconds", "valor negativo; o runtime usara 0");
        if (minimumPlaytime < 0) warn(REPUTATION_CONFIG, "reputation.minimum_playtime_minutes", "valor negativo; o runtime usara 0");
        ConfigurationSection categories = config.getConfigurationSection("categories");
        // A missing or empty categories block is reported once, and the method returns, since
        // there are no entries to check.
        if (categories == null || categories.getKeys(false).isEmpty()) {
            warn(REPUTATION_CONFIG, "categories", "nenhuma categoria configurada; a categoria geral sera usada");
            return;
        }
        Set<String> seen = new HashSet<>();
        for (String key : categories.getKeys(false)) {
            // IDs are compared lower-cased and trimmed, so Combat and combat are duplicates. Only
            // IDs that pass the pattern are recorded, so an invalid ID is never reported as a
            // duplicate.
            String normalized = key.toLowerCase(Locale.ROOT).trim();
            String path = "categories." + key;
            if (!normalized.matches("[a-z0-9_-]{1,64}")) warn(REPUTATION_CONFIG, path, "ID invalido; use somente letras minusculas, numeros, _ ou - (maximo 64)");
            else if (!seen.add(normalized)) warn(REPUTATION_CONFIG, path, "ID duplicado ignorando maiusculas/minusculas");
            if (config.getString(path + ".display_name", "").isBlank()) warn(REPUTATION_CONFIG, path + ".display_name", "nome de exibicao vazio");
            validateMaterial(REPUTATION_CONFIG, path + ".icon", config.getString(path + ".icon", null));
            double weight = config.getDouble(path + ".weight", 1.0D);
            // The weight must be strictly positive. An explicit 0 is reported, while an absent
            // weight defaults to 1.0.
            if (!Double.isFinite(weight) || weight <= 0) warn(REPUTATION_CONFIG, path + ".weight", "peso invalido; o runtime usara 1.0");
        }
    }

    private void validateNeighbors() {
        YamlConfiguration config = plugin.getConfigService().get("neighbors.yml");
        int maxResults = config.getInt("neighbors.max_results", 28);
        int maxDistance = config.getInt("neighbors.max_distance_blocks", 0);
        long cacheSeconds = config.getLong("neighbors.count_cache_seconds", 5L);
        if (maxResults < 1) warn(NEIGHBORS_CONFIG, "neighbors.max_results", "deve ser maior que zero; o runtime usara 1");
        if (maxDistance < 0) warn(NEIGHBORS_CONFIG, "neighbors.max_distance_blocks", "valor negativo; o runtime usara 0 (sem limite)");
        // The cache window may be 0 to 300 seconds. Outside it, the message says the runtime will
        // adjust the value.
        if (cacheSeconds < 0 || cacheSeconds > 300) warn(NEIGHBORS_CONFIG, "neighbors.count_cache_seconds", "deve ficar entre 0 e 300 segundos; o runtime ajustara o valor");
    }

    private void validateMissions() {
        YamlConfiguration settings = plugin.getConfigService().get("missions.yml");
        // The mode is upper-cased before comparison, so per_category is accepted. The warning
        // shows the upper-cased form.
        String mode = settings.getString("settings.progression_mode", "PER_CATEGORY").toUpperCase(Locale.ROOT);
        if (!List.of("GLOBAL", "PER_CATEGORY", "NONE").contains(mode)) warn(MISSIONS_CONFIG, "settings.progression_mode", "modo invalido: " + mode);
        File root = new File(plugin.getDataFolder(), "missoes");
        // Without the missoes folder, or with no category folders in it, the method returns early.
        // That also skips the legacy missions.yml entries and the loaded-mission count.
        if (!root.isDirectory()) { warn("missoes", "pasta", "pasta de missoes nao encontrada"); return; }
        File[] folders = root.listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) { warn("missoes", "categorias", "nenhuma pasta de categoria encontrada"); return; }
        // One ID set is shared across every category folder and the legacy section, so the same ID
        // in two different files is reported as a duplicate.
        Set<String> ids = new HashSet<>();
        for (File folder : folders) {
            File categoryFile = new File(folder, "categoria.yml");
            if (!categoryFile.exists()) warn(relative(folder), "categoria.yml", "arquivo de categoria ausente; valores automaticos serao usados");
            else {
                YamlConfiguration category = YamlConfiguration.loadConfiguration(categoryFile);
                // Category settings may sit under a category block or at the file's top level; the
                // path prefix follows whichever layout the file uses.
                String base = category.isConfigurationSection("category") ? "category." : "";
                validateMaterial(relative(categoryFile), base + "icon", category.getString(base + "icon", null));
                if (category.getInt(base + "order", 0) < 0) warn(relative(categoryFile), base + "order", "ordem negativa");
            }
            // Any .yml file in the category folder, of any case, is a mission file except
            // categoria.yml, which is read separately above.
            File[] files = folder.listFiles(file -> file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".yml") && !file.getName().equalsIgnoreCase("categoria.yml"));
            if (files != null) for (File file : files) validateMissionFile(file, ids);
        }
        ConfigurationSection legacy = settings.getConfigurationSection("missions");
        if (legacy != null) for (String key : legacy.getKeys(false)) validateMissionSection(settings, "missions." + key + ".", key, "missions.yml", ids);
        // The count comes from the mission service, so it shows whatever that service has loaded
        // when validateAll runs, not what was checked here.
        if (plugin.getMissionService().missionCount() == 0) warn("missoes", "carregamento", "nenhuma missao valida foi carregada");
    }

    /**
     * A single mission block takes precedence. Its fallback ID is the file name without a .yml
     * suffix of any case, so Mine_Stone.YML gives Mine_Stone, which is lower-cased later.
     * Otherwise each key under missions is its own mission, and a file with neither block is
     * reported.
     */
    private void validateMissionFile(File file, Set<String> ids) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection single = config.getConfigurationSection("mission");
        if (single != null) {
            String fallback = file.getName().replaceFirst("(?i)\\.yml$", "");
            validateMissionSection(config, "mission.", fallback, relative(file), ids);
            return;
        }
        ConfigurationSection multiple = config.getConfigurationSection("missions");
        if (multiple != null) for (String id : multiple.getKeys(false)) validateMissionSection(config, "missions." + id + ".", id, relative(file), ids);
        else warn(relative(file), "mission", "arquivo nao possui bloco mission: nem missions:");
    }

    /**
     * path ends with a dot, so keys are appended directly. The ID is lower-cased before it enters
     * the shared set.
     */
    private void validateMissionSection(YamlConfiguration config, String path, String fallbackId, String file, Set<String> ids) {
        String id = config.getString(path + "id", fallbackId).toLowerCase(Locale.ROOT);
        if (!ids.add(id)) warn(file, path + "id", "ID de missao duplicado: " + id);
        validateMaterial(file, path + "icon", config.getString(path + "icon", null));
        MissionType type = parseMissionType(config.getString(path + "type", ""));
        // An unknown type ends the checks for this mission, because the target check needs a valid
        // type.
        if (type == null) { warn(file, path + "type", "tipo invalido: " + config.getString(path + "type", "")); return; }
        MissionTarget target = MissionTarget.parse(config.getString(path + "target", "ANY"));
        // The parsed target reports which of its entries do not fit the mission type, and all of
        // them are joined into one warning.
        List<String> invalidTargets = target.invalidEntries(type);
        if (!invalidTargets.isEmpty()) {
            warn(file, path + "target", "target invalido: " + String.join(", ", invalidTargets));
        }
        if (config.getLong(path + "amount", 1L) < 1L) warn(file, path + "amount", "amount menor que 1");
        if (config.getInt(path + "order", 0) < 0) warn(file, path + "order", "ordem negativa");
        // The warning needs both the flag and a type from the repeatable-position group.
        if (config.getBoolean(path + "anti_reuse_position", false) && isRepeatablePositionType(type)) {
            warn(file, path + "anti_reuse_position", "anti_reuse_position em missao repetivel pode bloquear progresso legitimo");
        }
        // count_mode is upper-cased and must be AMOUNT (the default) or VALUE.
        String mode = config.getString(path + "count_mode", "AMOUNT").toUpperCase(Locale.ROOT);
        if (!mode.equals("AMOUNT") && !mode.equals("VALUE"))
            warn(file, path + "count_mode", "modo invalido: " + mode);
        if (config.getString(path + "target_display_name", "").isBlank())
            warn(file, path + "target_display_name", "nome amigavel do alvo vazio; sera usado fallback automatico");
        validateMissionItemList(file, path + "required_items", config.getStringList(path + "required_items"));
        validateMissionItemList(file, path + "rewards.items", config.getStringList(path + "rewards.items"));
    }

    /**
     * Gives a path relative to the data folder with forward slashes on every platform. A category
     * file comes out as missoes/farm/categoria.yml.
     */
    private String relative(File file) { return plugin.getDataFolder().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'); }

    private boolean isRepeatablePositionType(MissionType type) {
        return switch (type) {
            // These four types make up the repeatable-position group.
            case GENERATOR_MINE, FARM_HARVEST, TREE_CHOP, PLACE_BLOCK -> true;
            default -> false;
        };
    }

    /**
     * SHEAR_ENTITY is accepted as another name for SHEAR_ANIMAL. Blank or unknown names return
     * null, which the caller reports.
     */
    private MissionType parseMissionType(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.trim().toUpperCase(Locale.ROOT);
        if (value.equals("SHEAR_ENTITY")) return MissionType.SHEAR_ANIMAL;
        try { return MissionType.valueOf(value); } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Entries take the form MATERIAL or MATERIAL:amount. DIAMOND:3 passes, DIAMOND:0 and DIAMOND:x
     * are reported, and air materials are rejected.
     */
    private void validateMissionItemList(String file, String path, List<String> values) {
        for (String value : values) {
            if (value == null || value.isBlank()) { warn(file, path, "item vazio"); continue; }
            String[] parts = value.split(":");
            // The length test is needed because a value of only colons splits into an empty array.
            // Such a value is reported as an invalid material rather than throwing.
            Material material = parts.length == 0 ? null : Material.matchMaterial(parts[0]);
            if (material == null || material.isAir()) { warn(file, path, "material invalido: " + value); continue; }
            if (parts.length > 1) {
                try { if (Integer.parseInt(parts[1]) < 1) warn(file, path, "quantidade menor que 1: " + value); }
                catch (NumberFormatException exception) { warn(file, path, "quantidade invalida: " + value); }
            }
        }
    }

    private void validateMaterial(String file, String path, String material) {
        // Blank values and values holding { or % are skipped, so placeholder text filled in later
        // is never matched against materials.
        if (material == null || material.isBlank() || material.contains("{") || material.contains("%")) return;
        if (Material.matchMaterial(material) == null) warn(file, path, "material invalido: " + material);
    }

    /**
     * Blank actions and actions with { or % placeholders are skipped.
     */
    private void validateAction(String file, String path, String action) {
        if (action == null || action.isBlank() || action.contains("{") || action.contains("%")) return;
        String upper = action.toUpperCase(Locale.ROOT);
        if (upper.startsWith("SOUND:")) {
            // For SOUND: actions only the name before the next colon is checked, so
            // SOUND:ENTITY_PLAYER_LEVELUP:1:1 checks ENTITY_PLAYER_LEVELUP. The remaining numbers
            // are not checked.
            String sound = action.substring("SOUND:".length()).split(":")[0].trim();
            try { Sound.valueOf(sound.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException exception) { warn(file, path, "som invalido em action: " + action); }
            return;
        }
        if (!knownAction(upper)) warn(file, path, "action desconhecida: " + action);
    }

    /**
     * Expects the upper-cased action. Fixed names must match exactly; prefixed forms only need the
     * prefix, and their arguments are not checked. Any action starting with PET_ or ADMIN_ is
     * accepted.
     */
    private boolean knownAction(String upper) {
        return upper.equals("CLOSE") || upper.equals("BACK") || upper.equals("OPEN_MAIN") || upper.equals("OPEN_MISSIONS")
                || upper.equals("OPEN_UPGRADES") || upper.equals("OPEN_ABILITIES") || upper.startsWith("TOGGLE_ABILITY:") || upper.equals("OPEN_PET")
                || upper.equals("OPEN_PET_APPEARANCE") || upper.equals("OPEN_PET_MOBS")
                || upper.equals("OPEN_PET_SKULL") || upper.equals("OPEN_PET_SKILLS") || upper.equals("OPEN_PET_EXPEDITIONS")
                || upper.equals("OPEN_PET_COSMETICS") || upper.equals("OPEN_PET_COLLECTION")
                || upper.equals("OPEN_SEASON") || upper.equals("OPEN_SEASON_RANKING") || upper.equals("OPEN_GLOBAL_EVENTS")
                || upper.equals("OPEN_INVASIONS") || upper.equals("OPEN_TROPHIES") || upper.equals("OPEN_SEASON_HISTORY")
                || upper.startsWith("START_INVASION:") || upper.equals("CLAIM_INVASION") || upper.equals("CANCEL_INVASION") || upper.startsWith("PET_") || upper.equals("OPEN_MEMBERS")
                || upper.equals("OPEN_SETTINGS") || upper.equals("OPEN_BORDERS") || upper.equals("OPEN_BIOMES")
                || upper.equals("OPEN_DIMENSIONS") || upper.equals("SHOW_BORDER") || upper.equals("TELEPORT_HOME")
                || upper.equals("OPEN_BANK") || upper.equals("OPEN_BANK_MANAGE") || upper.equals("CONFIRM_DELETE") || upper.equals("CONFIRM_RESET")
                || upper.equals("BANK_DEPOSIT_PROMPT") || upper.equals("BANK_WITHDRAW_PROMPT") || upper.equals("OPEN_TOP")
                || upper.equals("OPEN_VISITS") || upper.equals("OPEN_NEIGHBORS") || upper.equals("OPEN_REPUTATION")
                || upper.equals("OPEN_MARKET") || upper.equals("OPEN_MARKET_ORDERS") || upper.equals("OPEN_MARKET_MY_ORDERS")
                || upper.equals("OPEN_MARKET_HISTORY") || upper.equals("MARKET_LINK_CHEST") || upper.equals("MARKET_UNLINK_CHEST")
                || upper.equals("MARKET_CREATE_HELP") || upper.equals("MARKET_PROCESS") || upper.equals("MARKET_REGULARIZE")
                || upper.equals("VISIT_CONTEXT_ISLAND") || upper.startsWith("OPEN_REPUTATION:")
                || upper.startsWith("VOTE_REPUTATION:") || upper.startsWith("OPEN_MARKET_ORDER:") || upper.startsWith("MARKET_ACCEPT:")
                || upper.startsWith("MARKET_CANCEL:") || upper.startsWith("MARKET_PROCESS_ORDER:") || upper.startsWith("PAGE:")
                || upper.startsWith("OPEN_MENU:") || upper.startsWith("PLAYER_COMMAND:") || upper.startsWith("COMMAND:")
                || upper.startsWith("CONSOLE_COMMAND:") || upper.startsWith("CONSOLE:") || upper.startsWith("OP_COMMAND:")
                || upper.startsWith("MESSAGE:") || upper.startsWith("BROADCAST:") || upper.startsWith("CREATE_ISLAND:")
                || upper.startsWith("OPEN_MISSION_CATEGORY:") || upper.startsWith("OPEN_ADMIN_MISSION_CATEGORY:")
                || upper.startsWith("DELIVER_MISSION:") || upper.startsWith("BUY_UPGRADE:")
                || upper.startsWith("OPEN_MEMBER:") || upper.startsWith("SET_MEMBER_ROLE:") || upper.startsWith("OPEN_MEMBER_PERMISSIONS:")
                || upper.startsWith("TOGGLE_ROLE_PERMISSION:") || upper.startsWith("OPEN_SETTINGS_CATEGORY:") || upper.startsWith("TOGGLE_ISLAND_SETTING:")
                || upper.startsWith("SELECT_BORDER:") || upper.startsWith("SELECT_BIOME:") || upper.startsWith("TELEPORT_DIMENSION:")
                || upper.startsWith("OPEN_TOP_CATEGORY:") || upper.startsWith("VISIT_ISLAND:") || upper.startsWith("TELEPORT_WARP:") || upper.startsWith("DELETE_WARP:") || upper.startsWith("ADMIN_");
    }

    /**
     * slots takes priority over slot. Each element of a slots list is expanded by parseSlotValue
     * and flattened, so [0, "10-12"] gives 0, 10, 11 and 12.
     */
    private List<Integer> readSlots(ConfigurationSection item) {
        if (item.contains("slots")) return item.getList("slots", List.of()).stream().flatMap(value -> parseSlotValue(value).stream()).toList();
        if (item.contains("slot")) return parseSlotValue(item.get("slot"));
        return List.of();
    }

    /**
     * A number becomes one slot. Text with a dash becomes an inclusive range in either order, so
     * "5-2" gives 2, 3, 4 and 5. Plain text becomes one slot, and anything unparsable gives an
     * empty list with no warning.
     */
    private List<Integer> parseSlotValue(Object value) {
        if (value instanceof Number number) return List.of(number.intValue());
        if (!(value instanceof String string)) return List.of();
        String text = string.trim();
        if (text.contains("-")) {
            String[] split = text.split("-", 2);
            try {
                int start = Integer.parseInt(split[0].trim());
                int end = Integer.parseInt(split[1].trim());
                ArrayList<Integer> slots = new ArrayList<>();
                for (int slot = Math.min(start, end); slot <= Math.max(start, end); slot++) slots.add(slot);
                return slots;
            } catch (NumberFormatException ignored) { return List.of(); }
        }
        try { return List.of(Integer.parseInt(text)); } catch (NumberFormatException ignored) { return List.of(); }
    }

    /**
     * Rounds down to a multiple of 9, then clamps between 9 and 54. 40 becomes 36, 60 becomes 54,
     * and 5 becomes 9.
     */
    private int normalizeSize(int size) {
        return Math.min(54, Math.max(9, size - (size % 9)));
    }

    /**
     * The value is trimmed and lower-cased first. fromString throwing on bad characters is turned
     * into null, which callers report as invalid.
     */
    private NamespacedKey parseKey(String value) {
        if (value == null || value.isBlank()) return null;
        try { return NamespacedKey.fromString(value.trim().toLowerCase(Locale.ROOT)); }
        catch (IllegalArgumentException exception) { return null; }
    }

    /**
     * Every problem is logged at warning level in one format, for example "[Config] pets.yml ->
     * pet.visual.particle_view_range: use um valor entre 8.0 e 256.0".
     */
    private void warn(String file, String path, String message) {
        plugin.getLogger().warning("[Config] " + file + " -> " + path + ": " + message);
    }
}
