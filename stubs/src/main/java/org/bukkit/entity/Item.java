// Stand-in for the Paper API: an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private ItemStack itemStack = new ItemStack(Material.STONE);
    private int pickupDelay = 10;

    public Item(EntityType type, Location location) {
        super(type, location);
    }

    /** The entity's own stack, as on a real server: changing it changes the item on the ground. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            throw new IllegalArgumentException("An item entity cannot hold air");
        }
        this.itemStack = itemStack.clone();
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }
}
