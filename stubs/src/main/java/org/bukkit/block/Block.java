// Stand-in for the Paper API: a view of one block position of a world, reading and writing the world's store.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Material getType() {
        return world.getStoredBlockData(x, y, z).getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        setBlockData(BlockData.of(type), applyPhysics);
    }

    public BlockData getBlockData() {
        return world.getStoredBlockData(x, y, z).clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /** Writes the block; the stand-in has no physics, so applyPhysics changes nothing around it. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setStoredBlockData(x, y, z, data);
        if (BlockState.hasTile(data.getMaterial()) && world.getTile(x, y, z) == null) {
            world.setTile(x, y, z, BlockState.newTile(this, data.getMaterial()));
        }
    }

    /** A snapshot of the block: a Chest or CreatureSpawner for those blocks, a plain state otherwise. */
    public BlockState getState() {
        return BlockState.of(this);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /** A block an entity can walk through: air, liquids and the non-solid blocks. */
    public boolean isPassable() {
        return !getType().isSolid();
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public void setBiome(Biome biome) {
        world.setBiome(x, y, z, biome);
    }

    /** What the block drops when broken by hand. */
    public Collection<ItemStack> getDrops() {
        return getDrops(null);
    }

    /** The drops for a tool used by an entity; the entity does not change them in the stand-in. */
    public Collection<ItemStack> getDrops(ItemStack tool, org.bukkit.entity.Entity entity) {
        return getDrops(tool);
    }

    /**
     * What the block drops when broken with the tool (null: by hand): stone and ores need a
     * pickaxe, leaves need shears or silk touch, crops drop by age, and a container also drops its
     * contents.
     */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        Material toolType = tool == null ? Material.AIR : tool.getType();
        boolean silkTouch = tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH);
        boolean pickaxe = toolType.name().endsWith("_PICKAXE");
        String name = type.name();
        boolean needsPickaxe = name.endsWith("_ORE") || name.contains("STONE") && type != Material.GLOWSTONE && !name.endsWith("_BUTTON") || name.contains("DEEPSLATE") || name.contains("BRICK")
                || name.endsWith("_BLOCK") && !name.equals("GRASS_BLOCK") && !name.equals("SNOW_BLOCK") && !name.equals("HAY_BLOCK")
                && !name.equals("MOSS_BLOCK") && !name.equals("SLIME_BLOCK") && !name.equals("HONEY_BLOCK") && !name.equals("NETHER_WART_BLOCK")
                && !name.equals("BAMBOO_BLOCK") && !name.equals("DRIED_KELP_BLOCK") && !name.equals("NOTE_BLOCK")
                || type == Material.OBSIDIAN || type == Material.NETHERRACK || type == Material.ANCIENT_DEBRIS || type == Material.SPAWNER;
        // Any pickaxe counts here, unlike the server, where the tool's tier matters: diamond ore
        // mined with a wooden pickaxe drops nothing there but drops a diamond here.
        if (needsPickaxe && !pickaxe || type == Material.SPAWNER) {
            addContents(drops);
            return drops;
        }
        // Leaves broken without shears or silk touch drop nothing here, whereas the server's loot
        // table can randomly give saplings and sticks.
        if (Tag.LEAVES.isTagged(type)) {
            if (silkTouch || toolType == Material.SHEARS) {
                drops.add(new ItemStack(type));
            }
            return drops;
        }
        if (silkTouch && type.isItem()) {
            drops.add(new ItemStack(type));
            addContents(drops);
            return drops;
        }
        boolean mature = getBlockData() instanceof Ageable ageable && ageable.getAge() >= ageable.getMaximumAge();
        // Counts here are fixed and Fortune is ignored, unlike the server's loot tables, which
        // roll random counts: mature carrots always give exactly 2 here, glowstone always 2 dust,
        // and each ore a single item.
        switch (type) {
            case WHEAT -> {
                if (mature) {
                    drops.add(new ItemStack(Material.WHEAT));
                }
                drops.add(new ItemStack(Material.WHEAT_SEEDS));
            }
            case BEETROOTS -> {
                if (mature) {
                    drops.add(new ItemStack(Material.BEETROOT));
                }
                drops.add(new ItemStack(Material.BEETROOT_SEEDS));
            }
            case CARROTS -> drops.add(new ItemStack(Material.CARROT, mature ? 2 : 1));
            case POTATOES -> drops.add(new ItemStack(Material.POTATO, mature ? 2 : 1));
            case NETHER_WART -> drops.add(new ItemStack(Material.NETHER_WART, mature ? 2 : 1));
            case COCOA -> drops.add(new ItemStack(Material.COCOA_BEANS, mature ? 2 : 1));
            case GLOWSTONE -> drops.add(new ItemStack(Material.GLOWSTONE_DUST, 2));
            default -> {
                Material dropped = switch (type) {
                    case STONE -> Material.COBBLESTONE;
                    case DEEPSLATE -> Material.COBBLED_DEEPSLATE;
                    case GRASS_BLOCK, FARMLAND, DIRT_PATH, MYCELIUM, PODZOL -> Material.DIRT;
                    case COAL_ORE, DEEPSLATE_COAL_ORE -> Material.COAL;
                    case IRON_ORE, DEEPSLATE_IRON_ORE -> Material.RAW_IRON;
                    case GOLD_ORE, DEEPSLATE_GOLD_ORE -> Material.RAW_GOLD;
                    case COPPER_ORE, DEEPSLATE_COPPER_ORE -> Material.RAW_COPPER;
                    case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE -> Material.DIAMOND;
                    case EMERALD_ORE, DEEPSLATE_EMERALD_ORE -> Material.EMERALD;
                    case REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE -> Material.REDSTONE;
                    case LAPIS_ORE, DEEPSLATE_LAPIS_ORE -> Material.LAPIS_LAZULI;
                    case NETHER_QUARTZ_ORE -> Material.QUARTZ;
                    case NETHER_GOLD_ORE -> Material.GOLD_NUGGET;
                    case MELON -> Material.MELON_SLICE;
                    case KELP_PLANT -> Material.KELP;
                    case GLASS, GLASS_PANE, ICE, SNOW, FIRE, SOUL_FIRE, WATER, LAVA, END_PORTAL, END_GATEWAY, NETHER_PORTAL -> Material.AIR;
                    default -> type;
                };
                if (dropped.isItem()) {
                    drops.add(new ItemStack(dropped));
                }
            }
        }
        addContents(drops);
        return drops;
    }

    /** A container's items drop with it. */
    private void addContents(List<ItemStack> drops) {
        if (world.getTile(x, y, z) instanceof Inventory inventory) {
            for (ItemStack item : inventory.getContents()) {
                if (item != null && !item.getType().isAir()) {
                    drops.add(item.clone());
                }
            }
        }
    }

    /** Breaks the block, dropping what it drops; false when it was already air. */
    public boolean breakNaturally() {
        return breakNaturally(null);
    }

    public boolean breakNaturally(ItemStack tool) {
        if (getType().isAir()) {
            return false;
        }
        Collection<ItemStack> drops = getDrops(tool);
        setType(Material.AIR);
        Location center = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack drop : drops) {
            world.dropItemNaturally(center, drop);
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
