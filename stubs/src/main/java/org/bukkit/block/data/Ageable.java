// Stand-in for the Paper API: the data of a block that grows through ages (crops, cactus, cane ...).
package org.bukkit.block.data;

import org.bukkit.Material;

public class Ageable extends BlockData {

    private static final long serialVersionUID = 1L;

    private final int maximumAge;
    private int age;

    protected Ageable(Material material, int maximumAge) {
        super(material);
        this.maximumAge = maximumAge;
    }

    /** The highest age of a material that grows, 0 for one that does not. */
    static int maximumAgeOf(Material material) {
        return switch (material) {
            case WHEAT, CARROTS, POTATOES, MELON_STEM, PUMPKIN_STEM -> 7;
            case BEETROOTS, NETHER_WART, SWEET_BERRY_BUSH, FROSTED_ICE -> 3;
            case COCOA -> 2;
            case SUGAR_CANE, CACTUS -> 15;
            case KELP, WEEPING_VINES_PLANT, TWISTING_VINES_PLANT -> 25;
            case BAMBOO -> 1;
            case FIRE -> 15;
            default -> 0;
        };
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        if (age < 0 || age > maximumAge) {
            throw new IllegalArgumentException("Age " + age + " out of range 0.." + maximumAge);
        }
        this.age = age;
    }

    public int getMaximumAge() {
        return maximumAge;
    }

    @Override
    protected String properties() {
        return "[age=" + age + "]";
    }
}
