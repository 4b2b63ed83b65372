/*
 * Holds one configured upgrade: its id, display name, menu icon, type and a map of numbered
 * levels, each with a value, price, requirement strings and reward strings. The levels are filled
 * in by callers through the mutable map that levels() returns.
 */
package br.com.bravotia.p_ilhas.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public class Upgrade {

    private final String id;
    private final String displayName;
    private final Material icon;
    private final UpgradeType type;
    private final Map<Integer, Level> levels = new HashMap<>();

    public Upgrade(String id, String displayName, Material icon, UpgradeType type) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        this.type = type;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public Material icon() {
        return icon;
    }

    public UpgradeType type() {
        return type;
    }

    public Map<Integer, Level> levels() {
        return levels;
    }

    public Level level(int level) {
        return levels.get(level);
    }

    public int maxLevel() {
        // An upgrade with no levels reports 1 here, not 0.
        return levels.keySet().stream().mapToInt(Integer::intValue).max().orElse(1);
    }

    public record Level(int level,
                        int value,
                        double price,
                        List<String> requirements,
                        List<String> rewards) {
    }
}
