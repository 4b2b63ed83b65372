// Stand-in for the Paper API: a 16x16 column of a world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class Chunk implements PersistentDataHolder {

    private final World world;
    private final int x;
    private final int z;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private volatile boolean loaded;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Stand-in helper used by the world when it loads or unloads the chunk. */
    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean load() {
        world.loadChunk(x, z);
        // Always true here; in Paper, load() returns false when the chunk could not be loaded.
        return true;
    }

    /** A block of this chunk, with x and z relative to the chunk (0..15). */
    public Block getBlock(int blockX, int y, int blockZ) {
        // Here x and z wrap through & 15, so 17 acts as 1 and -1 as 15; Paper instead throws
        // IllegalArgumentException for values outside 0..15.
        return world.getBlockAt((x << 4) + (blockX & 15), y, (z << 4) + (blockZ & 15));
    }

    public Entity[] getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            Location location = entity.getLocation();
            if (location.getBlockX() >> 4 == x && location.getBlockZ() >> 4 == z) {
                result.add(entity);
            }
        }
        return result.toArray(new Entity[0]);
    }

    /** The block states of the blocks with block entities (chests, spawners ...). */
    public BlockState[] getTileEntities() {
        List<BlockState> result = new ArrayList<>();
        for (int[] position : world.tilePositions(x, z)) {
            result.add(world.getBlockAt(position[0], position[1], position[2]).getState());
        }
        return result.toArray(new BlockState[0]);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk that && world == that.world && x == that.x && z == that.z;
    }

    @Override
    public int hashCode() {
        return (world.getName().hashCode() * 31 + x) * 31 + z;
    }

    @Override
    public String toString() {
        return "Chunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
