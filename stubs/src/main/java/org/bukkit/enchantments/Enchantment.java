// Stand-in for the Paper API: the enchantments, each with its key and highest normal level.
package org.bukkit.enchantments;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * The stub is a final class with a fixed list of vanilla enchantments. In Paper, Enchantment is
 * abstract and its values come from the server's registry, so data-pack or custom enchantments can
 * never show up here.
 */
public final class Enchantment implements Keyed, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4);
    public static final Enchantment RESPIRATION = register("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1);
    public static final Enchantment THORNS = register("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3);
    public static final Enchantment FROST_WALKER = register("frost_walker", 2);
    public static final Enchantment SOUL_SPEED = register("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak", 3);
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment SMITE = register("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = register("knockback", 2);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2);
    public static final Enchantment LOOTING = register("looting", 3);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment FORTUNE = register("fortune", 3);
    public static final Enchantment POWER = register("power", 5);
    public static final Enchantment PUNCH = register("punch", 2);
    public static final Enchantment FLAME = register("flame", 1);
    public static final Enchantment INFINITY = register("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3);
    public static final Enchantment LURE = register("lure", 3);
    public static final Enchantment LOYALTY = register("loyalty", 3);
    public static final Enchantment IMPALING = register("impaling", 5);
    public static final Enchantment RIPTIDE = register("riptide", 3);
    public static final Enchantment CHANNELING = register("channeling", 1);
    public static final Enchantment MULTISHOT = register("multishot", 1);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", 3);
    public static final Enchantment PIERCING = register("piercing", 4);
    public static final Enchantment DENSITY = register("density", 5);
    public static final Enchantment BREACH = register("breach", 4);
    public static final Enchantment WIND_BURST = register("wind_burst", 3);
    public static final Enchantment MENDING = register("mending", 1);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1);
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(name), maxLevel);
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    /** Every enchantment, in declaration order (stand-in helper for the registry). */
    public static List<Enchantment> all() {
        return new ArrayList<>(BY_KEY.values());
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    /** Deserialised enchantments are the same constants. */
    private Object readResolve() throws ObjectStreamException {
        Enchantment known = BY_KEY.get(key);
        return known == null ? this : known;
    }

    @Override
    public String toString() {
        return "Enchantment{" + key + "}";
    }
}
