// Stand-in for the Paper API: one attribute of one entity: its base value and current value.
package org.bukkit.attribute;

public class AttributeInstance {

    private final Attribute attribute;
    private final double defaultValue;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.defaultValue = baseValue;
        this.baseValue = baseValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /** The value in force: the base value (the stand-in keeps no modifiers). */
    public double getValue() {
        return baseValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
