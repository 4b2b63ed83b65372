package br.com.bravotia.p_ilhas.util;

import org.bukkit.Location;

/**
 * Immutable block position keyed by world name. toString is the stored form
 * ("world:x:y:z") and parse reads it back.
 */
public record BlockKey(String world, int x, int y, int z) {

    public static BlockKey of(Location location) {
        return new BlockKey(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * The coordinates are the last three fields, so a world name containing ':' still parses.
     * Malformed text throws IllegalArgumentException.
     */
    public static BlockKey parse(String raw) {
        int third = raw.lastIndexOf(':');
        int second = third < 0 ? -1 : raw.lastIndexOf(':', third - 1);
        int first = second < 0 ? -1 : raw.lastIndexOf(':', second - 1);
        if (first <= 0) throw new IllegalArgumentException("Chave de bloco invalida: " + raw);
        return new BlockKey(raw.substring(0, first),
                Integer.parseInt(raw.substring(first + 1, second)),
                Integer.parseInt(raw.substring(second + 1, third)),
                Integer.parseInt(raw.substring(third + 1)));
    }

    @Override
    public String toString() {
        return world + ":" + x + ":" + y + ":" + z;
    }
}
