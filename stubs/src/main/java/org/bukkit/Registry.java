// Stand-in for the Paper API: the game's named things of one kind, looked up by key.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(List.of(EntityType.values()));
    Registry<Material> MATERIAL = new SimpleRegistry<>(List.of(Material.values()));
    Registry<Biome> BIOME = new SimpleRegistry<>(List.of(Biome.values()));
    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Enchantment.all());
    Registry<Sound> SOUNDS = new SimpleRegistry<>(List.of(Sound.values()));

    /** The entry with that key, or null. */
    T get(NamespacedKey key);

    Stream<T> stream();

    /** A registry holding a fixed list of entries. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {

        private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

        public SimpleRegistry(Iterable<T> values) {
            for (T value : values) {
                entries.put(value.getKey(), value);
            }
        }

        @Override
        public T get(NamespacedKey key) {
            return key == null ? null : entries.get(key);
        }

        @Override
        public Stream<T> stream() {
            return entries.values().stream();
        }

        @Override
        public Iterator<T> iterator() {
            return entries.values().iterator();
        }
    }
}
