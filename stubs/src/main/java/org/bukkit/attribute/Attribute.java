// Stand-in for the Paper API: the attributes of a living entity, with their default base values.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20.0D),
    ARMOR(0.0D),
    ATTACK_DAMAGE(2.0D),
    MOVEMENT_SPEED(0.1D),
    KNOCKBACK_RESISTANCE(0.0D),
    FOLLOW_RANGE(32.0D),
    SCALE(1.0D);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The base value a new entity gets (stand-in helper). */
    public double getDefaultValue() {
        return defaultValue;
    }
}
