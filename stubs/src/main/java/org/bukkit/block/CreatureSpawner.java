// Stand-in for the Paper API: the state of a spawner block and the mob it spawns.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

/**
 * Copies the tile's spawned type when built, pig if none, and stores it back during update.
 */
public class CreatureSpawner extends BlockState {

    private EntityType spawnedType;

    protected CreatureSpawner(Block block) {
        super(block);
        Object tile = block.getWorld().getTile(block.getX(), block.getY(), block.getZ());
        this.spawnedType = tile instanceof SpawnerTile spawner ? spawner.spawnedType() : EntityType.PIG;
    }

    public EntityType getSpawnedType() {
        return spawnedType;
    }

    public void setSpawnedType(EntityType spawnedType) {
        if (spawnedType != null && !spawnedType.isSpawnable()) {
            throw new IllegalArgumentException("Cannot spawn " + spawnedType);
        }
        this.spawnedType = spawnedType;
    }

    @Override
    protected void writeTile() {
        super.writeTile();
        Block block = getBlock();
        if (block.getWorld().getTile(block.getX(), block.getY(), block.getZ()) instanceof SpawnerTile spawner) {
            spawner.spawnedType(spawnedType);
        }
    }
}
