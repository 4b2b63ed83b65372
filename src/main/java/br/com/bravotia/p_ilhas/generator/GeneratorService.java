/*
 * Loads weighted material tables per generator level from the "levels" section of generators.yml
 * and picks a random material for an island from the table matching its "generator" upgrade level.
 * reload clears and rebuilds the shared level map, so roll only sees the last loaded config. Until
 * a reload has stored a table, roll returns COBBLESTONE.
 */
package br.com.bravotia.p_ilhas.generator;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public class GeneratorService {

    private final P_Ilhas plugin;
    /**
     * Generator level to cumulative-weight table; a level is stored only if at least one material
     * survives the name and chance checks.
     */
    private final Map<Integer, NavigableMap<Double, Material>> levels = new HashMap<>();

    public GeneratorService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        this.levels.clear();
        ConfigurationSection section = this.plugin.getConfigService().get("generators.yml").getConfigurationSection("levels");
        if (section == null) {
            return;
        }
        for (String levelKey : section.getKeys(false)) {
            final int level;
            try {
                // Level keys that are not integers, such as "vip", are skipped without error.
                level = Integer.parseInt(levelKey);
            } catch (Exception ignored) {
                continue;
            }
            ConfigurationSection materials = section.getConfigurationSection(levelKey);
            if (materials == null) {
                continue;
            }
            // Keys are cumulative weights, so a random value in [0, total) picks a material by its chance.
            double total = 0;
            NavigableMap<Double, Material> map = new TreeMap<>();
            for (String materialName : materials.getKeys(false)) {
                Material material = Material.matchMaterial(materialName);
                if (material == null) {
                    continue;
                }
                // Negative chances clamp to 0 and are then dropped like zero chances, as are names
                // matchMaterial cannot resolve.
                double chance = Math.max(0D, materials.getDouble(materialName));
                if (chance <= 0) {
                    continue;
                }
                total += chance;
                map.put(total, material);
            }
            if (!map.isEmpty()) {
                this.levels.put(level, map);
            }
        }
    }

    public Material roll(Island island) {
        int generatorLevel = island.getUpgradeLevel("generator");
        NavigableMap<Double, Material> map = this.levels.get(generatorLevel);
        if (map == null) {
            // A level with no table falls back to level 1, then to cobblestone if that is missing
            // too.
            map = this.levels.get(1);
        }
        if (map == null || map.isEmpty()) {
            return Material.COBBLESTONE;
        }
        double max = map.lastKey();
        double random = ThreadLocalRandom.current().nextDouble(max);
        // With cobblestone 70 and iron 30 the keys are 70 and 100; a roll of 42.5 gives the entry
        // at 70 (cobblestone) and 85 gives iron. higherEntry is strictly greater, so a roll of
        // exactly 70 picks iron, and because every roll is below the last key an entry is always
        // found.
        return map.higherEntry(random).getValue();
    }
}
