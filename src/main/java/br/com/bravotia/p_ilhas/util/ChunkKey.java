package br.com.bravotia.p_ilhas.util;

import org.bukkit.Location;

/**
 * Chunk position keyed by world name, in chunk coordinates (block >> 4). Kept in memory only.
 */
public record ChunkKey(String world, int x, int z) {

    public static ChunkKey of(Location location) {
        return new ChunkKey(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }
}
