// Stand-in for the Paper API: the state of a chest block.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends Container {

    protected Chest(Block block) {
        super(block);
    }

    /** The inventory of this chest block alone (the stand-in has no double chests). */
    public Inventory getBlockInventory() {
        return getInventory();
    }
}
