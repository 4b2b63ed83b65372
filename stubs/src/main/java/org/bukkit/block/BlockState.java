// Stand-in for the Paper API: a snapshot of a block; update() writes it back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class BlockState {

    private final Block block;
    private BlockData data;

    protected BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    /** The state of a block: the subclass its type calls for. */
    static BlockState of(Block block) {
        Material type = block.getType();
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            return new Chest(block);
        }
        if (type == Material.SPAWNER) {
            return new CreatureSpawner(block);
        }
        if (block.getWorld().getTile(block.getX(), block.getY(), block.getZ()) instanceof Inventory) {
            return new Container(block);
        }
        return new BlockState(block);
    }

    /** Whether blocks of this type carry a block entity. */
    static boolean hasTile(Material type) {
        return containerSize(type) > 0 || type == Material.SPAWNER || hasPlainTile(type);
    }

    /** Block entities that hold no items and no spawner data. */
    private static boolean hasPlainTile(Material type) {
        return switch (type) {
            case END_GATEWAY, END_PORTAL, BEACON, ENCHANTING_TABLE, ENDER_CHEST, OAK_SIGN, OAK_WALL_SIGN, PLAYER_HEAD, PLAYER_WALL_HEAD,
                 ZOMBIE_HEAD, ZOMBIE_WALL_HEAD, SKELETON_SKULL, CREEPER_HEAD, WITHER_SKELETON_SKULL, DRAGON_HEAD, BEEHIVE, BEE_NEST,
                 LECTERN, JUKEBOX, CAMPFIRE, SOUL_CAMPFIRE, COMPARATOR, WHITE_BED, RED_BED -> true;
            default -> false;
        };
    }

    private static int containerSize(Material type) {
        InventoryType inventoryType = inventoryType(type);
        return inventoryType == null ? 0 : inventoryType.getDefaultSize();
    }

    private static InventoryType inventoryType(Material type) {
        return switch (type) {
            case CHEST, TRAPPED_CHEST -> InventoryType.CHEST;
            case BARREL -> InventoryType.BARREL;
            case SHULKER_BOX -> InventoryType.SHULKER_BOX;
            case DISPENSER -> InventoryType.DISPENSER;
            case DROPPER -> InventoryType.DROPPER;
            case HOPPER -> InventoryType.HOPPER;
            case FURNACE -> InventoryType.FURNACE;
            case BLAST_FURNACE -> InventoryType.BLAST_FURNACE;
            case SMOKER -> InventoryType.SMOKER;
            default -> null;
        };
    }

    /** The block entity a new block of this type gets: an inventory for containers, the spawned type for a spawner. */
    static Object newTile(Block block, Material type) {
        if (type == Material.SPAWNER) {
            return new SpawnerTile(EntityType.PIG);
        }
        if (hasPlainTile(type)) {
            return new PlainTile(type);
        }
        Container holder = type == Material.CHEST || type == Material.TRAPPED_CHEST ? new Chest(block) : new Container(block);
        return new Inventory(holder, inventoryType(type));
    }

    /** The block entity of a block that keeps nothing the stand-in models beyond its presence. */
    record PlainTile(Material type) {
    }

    /** What a spawner block keeps. */
    static final class SpawnerTile {

        private EntityType spawnedType;

        SpawnerTile(EntityType spawnedType) {
            this.spawnedType = spawnedType;
        }

        EntityType spawnedType() {
            return spawnedType;
        }

        void spawnedType(EntityType spawnedType) {
            this.spawnedType = spawnedType;
        }
    }

    public Block getBlock() {
        return block;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public Material getType() {
        return data.getMaterial();
    }

    public void setType(Material type) {
        this.data = BlockData.of(type);
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.data = data.clone();
    }

    public boolean isPlaced() {
        return true;
    }

    public boolean update() {
        return update(false, true);
    }

    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes the snapshot back; without force it fails when the block's type changed meanwhile. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) {
            return false;
        }
        if (!block.getBlockData().equals(data)) {
            block.setBlockData(data, applyPhysics);
        }
        writeTile();
        return true;
    }

    /** Writes the block entity part of the snapshot back; plain blocks have none. */
    protected void writeTile() {
        Object tile = block.getWorld().getTile(block.getX(), block.getY(), block.getZ());
        if (tile == null && hasTile(data.getMaterial())) {
            block.getWorld().setTile(block.getX(), block.getY(), block.getZ(), newTile(block, data.getMaterial()));
        }
    }
}
