// Stand-in for the Paper API: names one of the game's registries, typed by what it holds.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;

public final class RegistryKey<T extends Keyed> {

    public static final RegistryKey<Biome> BIOME = new RegistryKey<>("worldgen/biome", Registry.BIOME);
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>("enchantment", Registry.ENCHANTMENT);
    public static final RegistryKey<EntityType> ENTITY_TYPE = new RegistryKey<>("entity_type", Registry.ENTITY_TYPE);
    public static final RegistryKey<Sound> SOUND_EVENT = new RegistryKey<>("sound_event", Registry.SOUNDS);

    private final String path;
    private final Registry<T> registry;

    private RegistryKey(String path, Registry<T> registry) {
        this.path = path;
        this.registry = registry;
    }

    /** The registry this key names (read by RegistryAccess). */
    Registry<T> registry() {
        return registry;
    }

    @Override
    public String toString() {
        return "minecraft:" + path;
    }
}
