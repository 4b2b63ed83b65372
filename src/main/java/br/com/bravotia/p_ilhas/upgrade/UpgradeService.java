/*
 * Loads upgrade definitions from upgrades.yml and uses them to sell, set and read island upgrade
 * levels. Purchases and admin changes share one pattern: snapshot the island's upgrades, settings,
 * dimensions and border size, mutate, persist with saveIslandCritical, and roll back from the
 * snapshot if the save fails. Border side effects run only after a successful save. The limit
 * getters read the value of the island's current level, with fixed or limits.yml defaults.
 */
package br.com.bravotia.p_ilhas.upgrade;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.mission.MissionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class UpgradeService {

    private final P_Ilhas plugin;
    /**
     * Keyed by lowercase id, matching the lowercasing in get; insertion order keeps all() in
     * config order.
     */
    private final Map<String, Upgrade> upgrades = new LinkedHashMap<>();

    public UpgradeService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds the map from scratch, so upgrades removed from the file disappear; a missing
     * upgrades section leaves it empty.
     */
    public void reload() {
        upgrades.clear();
        ConfigurationSection section = plugin.getConfigService().get("upgrades.yml").getConfigurationSection("upgrades");
        if (section == null) return;

        for (String id : section.getKeys(false)) {
            String p = "upgrades." + id + ".";
            // An unknown material name is logged and replaced by STONE instead of skipping the
            // upgrade.
            String iconName = plugin.getConfigService().get("upgrades.yml").getString(p + "icon", "STONE");
            Material icon = Material.matchMaterial(iconName);
            if (icon == null) {
                plugin.getLogger().warning("Material invalido em upgrades.yml (" + p + "icon): " + iconName + ". Usando STONE.");
                icon = Material.STONE;
            }
            UpgradeType type;
            try {
                // The type defaults to the id itself, so an upgrade keyed border_size needs no
                // type line; any failure, including an unknown name, falls back to BORDER_SIZE.
                type = UpgradeType.valueOf(plugin.getConfigService().get("upgrades.yml").getString(p + "type", id).toUpperCase());
            } catch (Exception exception) {
                plugin.getLogger().warning("Tipo invalido em upgrades.yml para '" + id + "'. Usando BORDER_SIZE.");
                type = UpgradeType.BORDER_SIZE;
            }
            Upgrade up = new Upgrade(id.toLowerCase(), plugin.getConfigService().get("upgrades.yml").getString(p + "display_name", id), icon, type);
            ConfigurationSection levels = plugin.getConfigService().get("upgrades.yml").getConfigurationSection(p + "levels");
            if (levels != null) {
                for (String key : levels.getKeys(false)) {
                    try {
                        // Level keys must be positive integers: a non-numeric key throws and is
                        // logged by the catch below, while zero or negative keys are logged and
                        // skipped.
                        int level = Integer.parseInt(key);
                        if (level <= 0) {
                            plugin.getLogger().warning("Nivel invalido em upgrades.yml para '" + id + "': " + key);
                            continue;
                        }
                        // A level without a value uses its own number, and one without a price
                        // costs 0; level 3 with no value line has value 3.
                        up.levels().put(level, new Upgrade.Level(
                                level,
                                levels.getInt(key + ".value", level),
                                levels.getDouble(key + ".price", 0D),
                                levels.getStringList(key + ".requirements"),
                                levels.getStringList(key + ".rewards")
                        ));
                    } catch (Exception ignored) {
                        plugin.getLogger().warning("Falha ao carregar nivel '" + key + "' do upgrade '" + id + "'.");
                    }
                }
            }
            upgrades.put(up.id(), up);
        }
    }

    public Collection<Upgrade> all() {
        return upgrades.values();
    }

    public Upgrade get(String id) {
        return id == null ? null : upgrades.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns true only when the island reached the next level and was saved. All checks run
     * before money moves, and the island is mutated only after the withdrawal succeeds.
     */
    public boolean buy(Player player, Island island, String id) {
        Upgrade upgrade = get(id);
        if (upgrade == null) {
            plugin.getLanguageService().send(player, "upgrade.not_found");
            return false;
        }
        if (!plugin.getIslandManager().can(player, island, IslandPermission.UPGRADE)) {
            plugin.getLanguageService().send(player, "island.no_permission_island");
            return false;
        }
        // Example: an island at level 2 tries level 3; with no level 3 entry the upgrade is at
        // max.
        int current = island.getUpgradeLevel(id);
        int next = current + 1;
        Upgrade.Level level = upgrade.level(next);
        if (level == null) {
            plugin.getLanguageService().send(player, "upgrade.max_level");
            return false;
        }
        // A NaN, infinite or negative price is treated as a config error and stops before any
        // withdrawal.
        if (!Double.isFinite(level.price()) || level.price() < 0D) {
            plugin.getLogger().severe("Preco invalido no upgrade '" + id + "', nivel " + next + ": " + level.price());
            plugin.getLanguageService().send(player, "upgrade.transaction_failed");
            return false;
        }
        for (String requirement : level.requirements()) {
            if (!checkRequirement(island, requirement)) {
                plugin.getLanguageService().send(player, "upgrade.requirement");
                return false;
            }
        }
        if (!plugin.getEconomyService().withdraw(player, island, level.price())) {
            plugin.getLanguageService().send(player, "economy.no_money");
            return false;
        }
        // Shallow copies of the island's maps plus the border size, taken after payment so a
        // failed save can return the island to its state before the mutations below.
        Map<String, Integer> previousUpgrades = new HashMap<>(island.getUpgrades());
        Map<String, Boolean> previousSettings = new HashMap<>(island.getSettings());
        Map<IslandDimension, IslandDimensionData> previousDimensions = new EnumMap<>(IslandDimension.class);
        previousDimensions.putAll(island.getDimensions());
        int previousBorderSize = island.getBorderSize();

        island.setUpgradeLevel(id, next);
        applyValueMutation(island, upgrade, level.value());
        applyRewards(island, level.rewards());
        // On save failure the island is rolled back and the price deposited back; if that deposit
        // fails, only a severe log records it.
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            restoreState(island, previousUpgrades, previousSettings, previousDimensions, previousBorderSize);
            if (!plugin.getEconomyService().deposit(player, level.price())) {
                plugin.getLogger().severe("Falha ao estornar " + level.price() + " para " + player.getName() + " apos falha no upgrade " + id + ".");
            }
            plugin.getLanguageService().send(player, "upgrade.transaction_failed");
            return false;
        }
        // World-facing effects run only once the new state is persisted, so a rollback never has
        // to undo them.
        applyValueSideEffects(island, upgrade);
        plugin.getMissionService().progress(player, island, MissionType.ISLAND_UPGRADE, id.toUpperCase(Locale.ROOT), 1L);
        if (upgrade.type() == UpgradeType.BORDER_SIZE) {
            plugin.getMissionService().progress(player, island, MissionType.BORDER_UPGRADE, id.toUpperCase(Locale.ROOT), 1L);
        }
        progressRewardMissions(player, island, level.rewards());
        if (plugin.getIslandProgressionService() != null) plugin.getIslandProgressionService().onUpgradeBought(island);
        plugin.getLanguageService().send(player, "upgrade.bought", Map.of("upgrade", upgrade.displayName(), "level", String.valueOf(next)));
        plugin.getSoundService().playConfiguredSound(player, "sounds.upgrade_buy");
        return true;
    }

    /**
     * Sets one upgrade to a configured level without charging or granting rewards; an unconfigured
     * level returns false and changes nothing.
     */
    public boolean setLevelAdmin(Island island, Upgrade upgrade, int level) {
        if (island == null || upgrade == null || upgrade.level(level) == null) return false;
        return setLevelsAdmin(island, Map.of(upgrade, level));
    }

    /**
     * Sets each upgrade that has a level 1 entry to level 1; upgrades without one keep their
     * current level.
     */
    public boolean resetAllAdmin(Island island) {
        if (island == null) return false;
        Map<Upgrade, Integer> levels = new LinkedHashMap<>();
        for (Upgrade upgrade : upgrades.values()) {
            if (upgrade.level(1) != null) levels.put(upgrade, 1);
        }
        return setLevelsAdmin(island, levels);
    }

    /**
     * All or nothing: any unconfigured level or a failed save restores the snapshot and returns
     * false. Rewards are not applied here.
     */
    private boolean setLevelsAdmin(Island island, Map<Upgrade, Integer> requestedLevels) {
        Map<String, Integer> previousUpgrades = new HashMap<>(island.getUpgrades());
        Map<String, Boolean> previousSettings = new HashMap<>(island.getSettings());
        Map<IslandDimension, IslandDimensionData> previousDimensions = new EnumMap<>(IslandDimension.class);
        previousDimensions.putAll(island.getDimensions());
        int previousBorderSize = island.getBorderSize();
        List<Upgrade> changed = new ArrayList<>();

        for (Map.Entry<Upgrade, Integer> entry : requestedLevels.entrySet()) {
            Upgrade upgrade = entry.getKey();
            int level = entry.getValue();
            Upgrade.Level configured = upgrade == null ? null : upgrade.level(level);
            if (configured == null) {
                restoreState(island, previousUpgrades, previousSettings, previousDimensions, previousBorderSize);
                return false;
            }
            island.setUpgradeLevel(upgrade.id(), level);
            applyValueMutation(island, upgrade, configured.value());
            changed.add(upgrade);
        }
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            restoreState(island, previousUpgrades, previousSettings, previousDimensions, previousBorderSize);
            return false;
        }
        for (Upgrade upgrade : changed) {
            applyValueSideEffects(island, upgrade);
        }
        return true;
    }

    /**
     * Requirements are colon-separated: island_level:10 passes when the island level is at least
     * 10, upgrade:border:3 when that upgrade is at level 3 or more, and mission:x when that
     * mission is completed. A blank entry passes; an unknown kind, missing parts or a bad number
     * fail.
     */
    private boolean checkRequirement(Island island, String requirement) {
        if (requirement == null || requirement.isBlank()) return true;
        String[] split = requirement.split(":");
        if (split.length < 2) return false;
        return switch (split[0].toLowerCase(Locale.ROOT)) {
            case "mission" -> island.isMissionCompleted(split[1]);
            case "island_level" -> {
                try {
                    yield island.getLevel() >= Integer.parseInt(split[1]);
                } catch (NumberFormatException exception) {
                    plugin.getLogger().warning("Requisito numerico invalido em upgrades.yml: " + requirement);
                    yield false;
                }
            }
            case "upgrade" -> {
                if (split.length < 3) yield false;
                try {
                    yield island.getUpgradeLevel(split[1]) >= Integer.parseInt(split[2]);
                } catch (NumberFormatException exception) {
                    plugin.getLogger().warning("Requisito numerico invalido em upgrades.yml: " + requirement);
                    yield false;
                }
            }
            default -> false;
        };
    }

    /**
     * Applies the value and its side effects at once, without a snapshot or save.
     */
    public void applyValue(Island island, Upgrade upgrade, int value) {
        applyValueMutation(island, upgrade, value);
        applyValueSideEffects(island, upgrade);
    }

    private void applyValueMutation(Island island, Upgrade upgrade, int value) {
        // Only BORDER_SIZE changes island state; the value is clamped to at least 1, so a
        // configured 0 gives border size 1.
        if (island == null || upgrade == null || upgrade.type() != UpgradeType.BORDER_SIZE) return;
        island.setBorderSize(Math.max(1, value));
    }

    /**
     * After a border change the island is reindexed, its limit counts queued for recount, and the
     * border re-registered and refreshed for players on the island.
     */
    private void applyValueSideEffects(Island island, Upgrade upgrade) {
        if (island == null || upgrade == null || upgrade.type() != UpgradeType.BORDER_SIZE) return;
        plugin.getIslandManager().indexIsland(island);
        plugin.getIslandLimitService().queueRecount(island);
        plugin.getBorderService().registerIslandBorder(island);
        plugin.getBorderService().refreshPlayersInIsland(island);
    }

    /**
     * Rewards are KEY:value strings with a case-insensitive key; the split keeps further colons in
     * the value. UNLOCK_DIMENSION marks the parsed dimension unlocked and ignores unknown names;
     * UNLOCK_BIOME:Desert sets the setting biome_unlocked_desert to true.
     */
    public void applyRewards(Island island, List<String> rewards) {
        if (island == null || rewards == null) return;
        for (String reward : rewards) {
            if (reward == null || reward.isBlank()) continue;
            String[] split = reward.split(":", 2);
            String key = split[0].toUpperCase(Locale.ROOT);
            String value = split.length >= 2 ? split[1] : "";
            if (key.equals("UNLOCK_DIMENSION")) {
                IslandDimension dimension = IslandDimension.parse(value, null);
                if (dimension != null) {
                    IslandDimensionData data = plugin.getDimensionService().ensureData(island, dimension);
                    island.setDimensionData(data.withUnlocked(true));
                }
            }
            if (key.equals("UNLOCK_BIOME") && !value.isBlank()) {
                island.setSetting("biome_unlocked_" + value.toLowerCase(Locale.ROOT), true);
            }
        }
    }

    /**
     * Refills the island's own maps in place, clearing each first so entries added since the
     * snapshot are removed.
     */
    private void restoreState(Island island, Map<String, Integer> upgradesSnapshot, Map<String, Boolean> settingsSnapshot,
                              Map<IslandDimension, IslandDimensionData> dimensionsSnapshot, int borderSize) {
        island.getUpgrades().clear();
        island.getUpgrades().putAll(upgradesSnapshot);
        island.getSettings().clear();
        island.getSettings().putAll(settingsSnapshot);
        island.getDimensions().clear();
        island.getDimensions().putAll(dimensionsSnapshot);
        island.setBorderSize(borderSize);
        island.markDirty();
    }

    /**
     * Parses rewards like applyRewards but uppercases the value; a reward with no value passes the
     * key itself, so UNLOCK_BIOME alone progresses BIOME_CHANGE with UNLOCK_BIOME.
     */
    private void progressRewardMissions(Player player, Island island, List<String> rewards) {
        for (String reward : rewards) {
            if (reward == null || reward.isBlank()) continue;
            String[] split = reward.split(":", 2);
            String key = split[0].toUpperCase(Locale.ROOT);
            String value = split.length >= 2 ? split[1].toUpperCase(Locale.ROOT) : key;
            if (key.equals("UNLOCK_DIMENSION")) {
                plugin.getMissionService().progress(player, island, MissionType.DIMENSION_UNLOCK, value, 1L);
            }
            if (key.equals("UNLOCK_BIOME")) {
                plugin.getMissionService().progress(player, island, MissionType.BIOME_CHANGE, value, 1L);
            }
        }
    }

    /**
     * Each limit reads the upgrade with a fixed id; hoppers and spawners take their default from
     * limits.yml, and without a bank upgrade the limit is Integer.MAX_VALUE.
     */
    public int memberLimit(Island island) {
        return valueOf(island, "members", 3);
    }

    public int warpLimit(Island island) {
        return valueOf(island, "warps", 3);
    }

    public int hopperLimit(Island island) {
        return valueOf(island, "hoppers", plugin.getConfigService().get("limits.yml").getInt("limits.hoppers.default", 50));
    }

    public int spawnerLimit(Island island) {
        return valueOf(island, "spawners", plugin.getConfigService().get("limits.yml").getInt("limits.spawners.default", 10));
    }

    public int bankLimit(Island island) {
        return valueOf(island, "bank", Integer.MAX_VALUE);
    }

    public int visitorLimit(Island island) {
        return valueOf(island, "visitors", 25);
    }

    /**
     * Falls back to def when the id is unknown or the current level has no entry, such as 0, since
     * only positive levels are loaded.
     */
    public int valueOf(Island island, String id, int def) {
        Upgrade upgrade = get(id);
        if (upgrade == null) return def;
        Upgrade.Level level = upgrade.level(island.getUpgradeLevel(id));
        return level == null ? def : level.value();
    }
}
