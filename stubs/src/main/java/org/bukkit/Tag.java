// Stand-in for the Paper API: named sets of materials, with a membership test.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public final class Tag<T extends Keyed> implements Keyed {

    public static final Tag<Material> LOGS = new Tag<>("logs", materialsEndingWith("_LOG", "_WOOD", "_STEM", "_HYPHAE"));
    public static final Tag<Material> LEAVES = new Tag<>("leaves", materialsEndingWith("_LEAVES"));

    private final NamespacedKey key;
    private final Set<T> values;

    private Tag(String key, Set<T> values) {
        this.key = NamespacedKey.minecraft(key);
        this.values = Collections.unmodifiableSet(values);
    }

    private static Set<Material> materialsEndingWith(String... suffixes) {
        Set<Material> result = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            String name = material.name().toUpperCase(Locale.ROOT);
            for (String suffix : suffixes) {
                if (name.endsWith(suffix) && material.isBlock() && !name.endsWith("MELON_STEM") && !name.endsWith("PUMPKIN_STEM")) {
                    result.add(material);
                }
            }
        }
        return result;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isTagged(T item) {
        return values.contains(item);
    }

    public Set<T> getValues() {
        return values;
    }
}
