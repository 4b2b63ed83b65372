// Stand-in for the Paper API: the state of a block that holds items (chest, barrel, hopper ...).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {

    protected Container(Block block) {
        super(block);
    }

    /** The block's live inventory. */
    @Override
    public Inventory getInventory() {
        Block block = getBlock();
        Object tile = block.getWorld().getTile(block.getX(), block.getY(), block.getZ());
        if (!(tile instanceof Inventory)) {
            writeTile();
            tile = block.getWorld().getTile(block.getX(), block.getY(), block.getZ());
        }
        return (Inventory) tile;
    }
}
