// Stand-in for the Paper API: the kinds of potion effect.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only fifteen effect types are declared here, far fewer than Paper provides.
 */
public final class PotionEffectType implements Keyed {

    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("speed");
    public static final PotionEffectType SLOWNESS = register("slowness");
    public static final PotionEffectType HASTE = register("haste");
    public static final PotionEffectType STRENGTH = register("strength");
    public static final PotionEffectType REGENERATION = register("regeneration");
    public static final PotionEffectType RESISTANCE = register("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = register("water_breathing");
    public static final PotionEffectType INVISIBILITY = register("invisibility");
    public static final PotionEffectType NIGHT_VISION = register("night_vision");
    public static final PotionEffectType JUMP_BOOST = register("jump_boost");
    public static final PotionEffectType POISON = register("poison");
    public static final PotionEffectType WITHER = register("wither");
    public static final PotionEffectType GLOWING = register("glowing");
    public static final PotionEffectType SATURATION = register("saturation");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(name));
        BY_KEY.put(type.key, type);
        return type;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /**
     * Upper-cases the key, so slowness gives "SLOWNESS", while Paper's getName keeps the legacy
     * names, such as "SLOW".
     */
    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "PotionEffectType{" + key + "}";
    }
}
