// Stand-in for the Paper API: the type and state properties of one block.
package org.bukkit.block.data;

import java.io.Serializable;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.data.type.Leaves;

public class BlockData implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private final Material material;

    protected BlockData(Material material) {
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Not a block material: " + material);
        }
        this.material = material;
    }

    /** The default data of a block material: crops get an age, leaves a distance and persistence. */
    public static BlockData of(Material material) {
        int maximumAge = Ageable.maximumAgeOf(material);
        if (maximumAge > 0) {
            return new Ageable(material, maximumAge);
        }
        if (Tag.LEAVES.isTagged(material)) {
            return new Leaves(material);
        }
        return new BlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        return material.getKey().asString() + properties();
    }

    /** The state properties in brackets, empty when there are none. */
    protected String properties() {
        return "";
    }

    public boolean matches(BlockData other) {
        return equals(other);
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData that && getClass() == that.getClass() && getAsString().equals(that.getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }
}
